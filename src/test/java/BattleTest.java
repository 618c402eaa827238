/*
 * Drives a new game into the wolves' ambush with Play's key and frame helpers, then tests the
 * battle by reading and rewriting the BattleMap that Play.world() returns: turns, strikes, spells,
 * items, victory and defeat. Every test runs meetTheWolves, then Play.nextPage to leave the attack
 * dialog and open the battle, and most then run closeIn so the wolves stand next to the hero.
 * battle(), hero() and wolves() read the current world again on each call, so they work only while
 * a BattleMap is current. waitForHeroTurn and fight are polling loops with a fixed limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 12 to 14: the wolves at 11,11 on map 0 attack; the battle is fought in arena 2. */
public class BattleTest {
  /**
   * Object type ids. HEALING_POTION and BOW are item ids; CORPSE is compared with an occupant's
   * typeId.
   */
  static final int HEALING_POTION = 17, BOW = 11, CORPSE = 39;

  /** A new game, walked beside the wolves, their attack dialog on screen. */
  static void meetTheWolves() throws Exception {
    Play.newGame();
    // From the start cell 1,3, six downs and nine rights lead toward the wolves. The autosave
    // later puts the hero back at 10,9, and a won battle returns it to 10,10.
    Play.keys("DDDDDDRRRRRRRRRD");
    assertEquals("На вас напали : Стая волков!", Play.dialog());
  }

  /**
   * The cast throws unless Play.world() is a BattleMap, so call this only after nextPage has
   * opened the battle.
   */
  static BattleMap battle() {
    return (BattleMap) Play.world();
  }

  static CombatUnit hero() {
    // Slot 0 of units holds the hero's CombatUnit; job12 checks that its occupant is Оран.
    return (CombatUnit) battle().units[0];
  }

  static List<BoardUnit> wolves() {
    List<BoardUnit> wolves = new ArrayList<>();
    // Monsters are the BoardUnit entries. A null entry fails instanceof and is skipped. The list
    // is rebuilt from units on every call.
    for (MapObject unit : battle().units) if (unit instanceof BoardUnit) wolves.add((BoardUnit) unit);
    return wolves;
  }

  /** Puts the hero at 2,5, the first wolf to its right and the second below it. */
  static void closeIn() {
    hero().column = 2;
    hero().row = 5;
    // One cell per wolf, in the order wolves() lists them. There are two entries because job12
    // asserts two wolves; a third wolf would index past the array.
    int[][] cells = {{3, 5}, {2, 6}};
    for (int i = 0; i < wolves().size(); i++) {
      wolves().get(i).column = (byte) cells[i][0];
      wolves().get(i).row = (byte) cells[i][1];
    }
  }

  /** Plays frames until the hero's next turn begins (its turn lasts while it has action points). */
  static void waitForHeroTurn() {
    // Mana works as action points. Requiring mana == maxMana waits for a fresh turn, not a hero
    // turn that still has points left. The loop stops after 500 frames, and the assert then fails.
    for (int i = 0; i < 500 && (battle().cursorUnit != hero() || hero().mana != hero().maxMana); i++) Play.frames(1);
    assertSame(hero(), battle().cursorUnit);
  }

  /** On the hero's turns, walks into the nearest wolf, until the battle ends. */
  static void fight() {
    // Stops when the world is no longer a BattleMap (the battle is over), when a screen such as a
    // dialog opens, or after 3000 passes.
    for (int i = 0; i < 3000 && Play.world() instanceof BattleMap && Play.screen() == null; i++) {
      if (battle().cursorUnit == hero() && !wolves().isEmpty()) {
        BoardUnit wolf = wolves().get(0);
        // Steps along the axis with the larger gap, and ties go horizontal. For example, hero 2,5
        // and wolf 3,5 give dx 1 and dy 0, so the key is RIGHT. Stepping into a wolf strikes it.
        int dx = wolf.column - hero().column, dy = wolf.row - hero().row;
        Play.key(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Canvas.RIGHT : Canvas.LEFT) : (dy > 0 ? Canvas.DOWN : Canvas.UP));
      } else {
        // While the monsters act, only frames are played.
        Play.frames(1);
      }
    }
  }

  @Test
  public void job12EncounterAutosavesAndOpensTheBattle() throws Exception {
    meetTheWolves();
    Play.nextPage();
    assertTrue(MainMenu.recordStoreExists("Автосохранение"));
    byte[] village = GameSave.instance.getRecord((byte) 0);
    // Unit 13's flag sits in byte 1 + 13/8 = 2 of record 0, at bit 13%8 = 5, which is mask 32.
    assertEquals(0, village[1 + 13 / 8] & (1 << 13 % 8)); // unit 13, the wolves, left the map's state
    assertEquals(2, Play.world().mapId);
    assertEquals("Ambushed by 2 Противники", battle().label);
    assertSame(hero(), battle().cursorUnit);
    assertEquals("Оран", hero().occupant.name);
    assertEquals(2, wolves().size());
    assertEquals("Волк1", wolves().get(0).occupant.name);
    assertEquals("Волк2", wolves().get(1).occupant.name);
    assertTrue(wolves().get(1).column >= 4); // after the first, monsters start in the right half
  }

  @Test
  public void job13MoveStrikeSkipAndTheMonstersTurns() throws Exception {
    meetTheWolves();
    Play.nextPage();
    closeIn();
    // Extra health keeps the wolves' strikes during the waits from ending the battle.
    hero().health = hero().maxHealth = 500;
    Play.key(Canvas.UP);
    assertEquals(4, hero().row);
    // One step from row 5 to row 4 costs 1 point.
    assertEquals(hero().maxMana - 1, hero().mana);
    Play.key(Canvas.DOWN);
    Play.key(Canvas.RIGHT); // into the first wolf: a strike costs 3
    assertEquals(2, hero().column);
    // The step back costs 1 and the strike costs 3, which is 5 in all. The column stays 2 because
    // the wolf holds 3,5.
    assertEquals(hero().maxMana - 5, hero().mana);
    assertTrue(battle().label, battle().label.equals("удары") || battle().label.equals("атаки"));

    Play.key(Canvas.GAME_A);
    assertEquals("пропустить", battle().label);
    Play.frames(1);
    assertNotSame(hero(), battle().cursorUnit);
    // Read after the skip so the comparison covers only the wolves' turn.
    int health = hero().health;
    waitForHeroTurn();
    assertNotEquals("пропустить", battle().label); // the wolves struck at the hero by themselves
    assertTrue(hero().health <= health);

    Play.key(Canvas.FIRE); // the battle keys
    assertEquals("1 - Пропуск хода", Play.menu().get(0));
    // Picking the first row, Пропуск хода, leaves no screen open.
    Play.key(Canvas.FIRE);
    assertNull(Play.screen());
  }

  @Test
  public void job13CastChoosesASpellThenATarget() throws Exception {
    meetTheWolves();
    Play.party().slots[0].setFlag((byte) 2); // learnt Огненная стрела
    Play.nextPage();
    closeIn();
    // Stamina is the pool the spell draws on; it drops by 5 below.
    int magic = hero().stamina;
    Play.key(Canvas.GAME_B);
    assertEquals("Назад Лечение Огненная стрела", String.join(" ", Play.menu()));
    Play.choose("Огненная"); // the label wraps: Огненная, стрела
    assertEquals("Выберите цель для Огненная стрела", battle().label);
    assertSame(wolves().get(0), battle().selectedUnit);
    Play.key(Canvas.DOWN); // the other wolf
    // One frame is played before the new selection is read.
    Play.frames(1);
    BoardUnit target = wolves().get(1);
    assertSame(target, battle().selectedUnit);
    Play.key(Canvas.FIRE);
    assertEquals(target.maxHealth - 5, target.health); // power 5 times the hero's resistance 1
    assertEquals(magic - 5, hero().stamina);
    assertEquals(hero().maxMana - 5, hero().mana);
    assertEquals("удары", battle().label);
  }

  @Test
  public void job13ParalysisCastWithTheHerosResistanceOfOneWearsOff() throws Exception {
    meetTheWolves();
    Play.party().slots[0].setFlag((byte) 3); // learnt Паралич
    Play.nextPage();
    closeIn();
    hero().health = hero().maxHealth = 500;
    Play.key(Canvas.GAME_B);
    Play.choose("Паралич");
    BoardUnit wolf = wolves().get(0);
    Play.key(Canvas.FIRE);
    assertEquals("парализован", battle().secondaryLabel);
    // A paralysed wolf stops blocking movement. After the skip and one full monster round it
    // blocks again.
    assertFalse(wolf.blocksMovement());
    Play.key(Canvas.GAME_A);
    waitForHeroTurn();
    assertTrue(wolf.blocksMovement()); // it lost one turn
  }

  @Test
  public void job13RangedStrikeAndUsingAnItem() throws Exception {
    meetTheWolves();
    Play.party().slots[0].equipItem(ResourceLoader.loadObject((short) BOW, false), false);
    Play.party().addItem((short) HEALING_POTION, (byte) 1);
    Play.nextPage();
    closeIn();
    Play.key(Canvas.GAME_C);
    assertEquals("Ударить..", battle().label);
    Play.key(Canvas.FIRE);
    assertEquals(hero().maxMana - 4, hero().mana);
    assertTrue(battle().label, battle().label.equals("удары") || battle().label.equals("атаки"));
    Play.key(Canvas.GAME_A);
    waitForHeroTurn();

    // The potion adds 15, so health goes from 10 to 25.
    hero().health = 10;
    Play.key(Canvas.GAME_D);
    assertEquals("Назад Зелье лечения", String.join(" ", Play.menu()));
    Play.choose("Зелье лечения");
    Play.key(Canvas.FIRE); // on the hero, the only friend in reach
    assertEquals(25, hero().health); // power 3 times the heal spell's 5
    for (short id : Play.party().itemIds) assertNotEquals(HEALING_POTION, id);
    // Using an item costs 3 points, and the potion leaves the bag.
    assertEquals(hero().maxMana - 3, hero().mana);
  }

  @Test
  public void job14WinReturnsToTheMapWithLootExperienceAndALevel() throws Exception {
    meetTheWolves();
    Play.nextPage();
    closeIn();
    hero().health = hero().maxHealth = 500;
    for (BoardUnit wolf : wolves()) wolf.health = 1;
    // With each wolf at health 1, any landing strike kills it, and 500 health outlasts their
    // attacks.
    hero().damage = 1; // a strike that lands still deals 1
    fight();
    Play.assertAt(0, 10, 10);
    // The wolves' cell 11,11 is empty on the map after the win.
    assertEquals(-1, Play.objectAt(11, 11));
    assertTrue(Play.party().quests.isReady((byte) 0)); // the elder's kill quest
    assertEquals("Вы Нашли : Зелье лечения.", Play.dialog());
    Play.nextPage();
    assertEquals("Вы нашли1000 Очки опыта.", Play.dialog());
    Play.nextPage();
    assertEquals("Повышение уровня!", Play.menu().get(0));
    Play.key(Canvas.FIRE);
    PlayerStats stats = Play.party().slots[0];
    assertEquals(2, stats.level);
    Play.choose("Мудрость");
    // Against a new hero's 10, 40 and 20 (shown in PartyMenuTest's job18), Мудрость goes up 1,
    // life by 10 and magic by 5.
    assertEquals(11, stats.getBaseStat(2));
    assertEquals(50, stats.getBaseStat(3));
    assertEquals(25, stats.getBaseStat(4));
    assertNull(Play.screen());
  }

  @Test
  public void job14LossEndsTheGameAndTheAutosaveLoads() throws Exception {
    meetTheWolves();
    Play.nextPage();
    closeIn();
    // With 1 health and every hero turn skipped, the wolves end the battle; the loop waits for the
    // screen that follows.
    hero().health = 1;
    for (int i = 0; i < 3000 && Play.screen() == null; i++) {
      if (battle().cursorUnit == hero()) Play.key(Canvas.GAME_A);
      else Play.frames(1);
    }
    assertEquals("Конец Игры", Play.menu().get(0));
    // The wrapped word stands alone as a row of its own.
    assertTrue(Play.menu().toString(), Play.menu().contains("выйграть")); // a long line wraps
    boolean corpse = false;
    // The null check is needed because units may hold empty slots.
    for (MapObject unit : battle().units) corpse |= unit != null && unit.occupant.typeId == CORPSE;
    assertTrue(corpse);
    Play.key(Canvas.FIRE);
    assertEquals("Продолжить игру", Play.menu().get(0));
    Play.choose("Продолжить игру");
    Play.choose("Автосохранение");
    assertNull(Play.screen());
    Play.assertAt(0, 10, 9); // the cell before the wolves' attack
    // Loading the autosave puts the wolves, object 24, back at 11,11.
    assertEquals(24, Play.objectAt(11, 11));
  }
}
