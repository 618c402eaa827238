/*
 * Tests map play on maps 0 and 1 by feeding key strings from a new game and checking the hero's
 * cell, the objects on cells, party state, dialog text and fog. Most key strings are traced from
 * the start at 1,3. While a dialog is open, R moves its choice to Неа and F confirms, so F alone
 * takes the default Да. fog() reads the world's fogMap field by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 3 to 11 on map 0 (the village, the hero starting at 1,3) and map 1 (the fogged forest):
 * see data/maps.txt for where everything stands.
 */
public class MapJobsTest {
  /**
   * GOLD, POTION, BOW, RING and GATE are object ids compared with objectAt and itemIds; KILL_QUEST
   * and FIND_QUEST are quest indices.
   */
  static final int GOLD = 18, POTION = 17, BOW = 11, RING = 16, GATE = 26, KILL_QUEST = 0, FIND_QUEST = 1;

  static byte[][] fog() {
    // Indexed [row][column]: fog()[5][12] is the hero's cell at column 12, row 5. That cell reads
    // 40, and a cell still fogged reads 41.
    return (byte[][]) Play.field(Play.world(), "fogMap");
  }

  @Test
  public void job3NewGameStartsOnMapZeroWithAPartyOfOne() throws Exception {
    Play.newGame();
    assertNull(Play.screen());
    assertTrue(Play.world() instanceof LevelMap);
    Play.assertAt(0, 1, 3);
    assertEquals("Оран", Play.party().slots[0].template.name);
    assertNull(Play.party().slots[1]);
  }

  @Test
  public void job4WalkIsStoppedByWallsAndUnitsScrollsAndClearsFog() throws Exception {
    Play.newGame();
    Play.keys("D");
    Play.assertAt(0, 1, 4);
    // U goes back to 1,3, and L is blocked by the wall at 0,3.
    Play.keys("UL"); // the wall at 0,3
    Play.assertAt(0, 1, 3);
    Play.keys("R"); // the gold at 2,3 stops the hero and asks; Неа leaves it
    Play.assertAt(0, 1, 3);
    Play.keys("RF");
    // From 1,3, two ups reach 1,1 and five rights reach 6,1.
    Play.keys("UURRRRR");
    Play.assertAt(0, 6, 1);
    assertEquals(0, Play.world().viewX);
    Play.keys("R"); // two cells from the view's right edge
    assertEquals(1, Play.world().viewX);

    Play.newGame();
    // Six downs reach 1,9, and L into the door at 0,9 arrives on map 1 at 12,5.
    Play.keys("DDDDDDL"); // the door to the forest
    Play.assertAt(1, 12, 5);
    assertEquals(40, fog()[5][12]);
    assertEquals(41, fog()[5][9]);
    Play.keys("L");
    assertNotEquals(41, fog()[5][9]);
  }

  @Test
  public void job5MapsChangeAtTriggersAndComeBackAsLeft() throws Exception {
    Play.newGame();
    Play.keys("RF"); // takes the gold at 2,3
    Play.keys("DDDDDDL");
    Play.assertAt(1, 12, 5);
    // Walking down to row 8 and back clears fog as far as row 10, which is checked after the
    // return trip.
    Play.keys("DDDUUU"); // clears the fog down to row 10
    Play.keys("R");
    Play.assertAt(0, 1, 9);
    assertEquals(-1, Play.objectAt(2, 3));
    Play.keys("L");
    Play.assertAt(1, 12, 5);
    // The forest's fog is kept while the hero was away.
    assertNotEquals(41, fog()[10][12]);
  }

  @Test
  public void job6PickUpAsksTakesOrLeavesAndRefusesPastTwentyKinds() throws Exception {
    Play.newGame();
    Play.keys("R");
    assertEquals("Вы нашли : Золото. Взять это?", Play.dialog());
    Play.keys("RF"); // Неа
    assertEquals(GOLD, Play.objectAt(2, 3));
    assertEquals(0, Play.party().gold);
    Play.keys("RF"); // Да: gold goes to the purse
    assertEquals(-1, Play.objectAt(2, 3));
    assertEquals(50, Play.party().gold);
    assertEquals(0, Play.party().countItems());

    // The hero is still at 1,3 after taking the gold. Three downs reach 1,6, and R into 2,6 meets
    // the potion.
    Play.keys("DDDRF"); // the potion at 2,6
    assertEquals(-1, Play.objectAt(2, 6));
    assertEquals(POTION, Play.party().itemIds[0]);
    assertEquals(1, Play.party().itemCounts[0]);

    Play.party().itemIds = new short[20];
    // Twenty distinct ids fill every slot, so the bow counts as a twenty-first kind.
    for (short i = 0; i < 20; i++) Play.party().itemIds[i] = (short) (100 + i);
    // Steps to 2,6 and 3,6, then bumps the bow at 4,6.
    Play.keys("RRR"); // the bow at 4,6
    assertTrue(Play.dialog().startsWith("У вас слишком много предметов."));
    Play.keys("F");
    assertEquals(BOW, Play.objectAt(4, 6));
  }

  @Test
  public void job7TalkPagesAndQuestStagesWithRewards() throws Exception {
    Play.newGame();
    // Up to 1,2, right to 2,2, then into the villager at 3,2.
    Play.keys("URR"); // the villager at 3,2
    assertTrue(Play.dialog().startsWith("Добро пожаловать в деревню"));
    Play.nextPage();
    assertTrue(Play.dialog().startsWith("Говорят"));
    Play.nextPage();
    assertTrue(Play.dialog().startsWith("А за воротами"));
    Play.nextPage();
    assertNull(Play.screen());

    Play.newGame();
    // Down to 1,5, right to 5,5, up to 5,4, then into the elder at 6,4.
    Play.keys("DDRRRRUR"); // the elder at 6,4: offer, then waiting
    assertTrue(Play.dialog().startsWith("Волки нападают"));
    Play.nextPage();
    Play.keys("R");
    assertTrue(Play.dialog().startsWith("Стая всё ещё бродит"));
    Play.nextPage();
    // Advances quest 0 with id 24, the wolves' object that BattleTest finds at 11,11.
    GameSave.instance.inventory.quests.advanceCounter((byte) 0, (short) 24); // the wolves beaten
    Play.keys("R");
    assertTrue(Play.dialog().startsWith("Спасибо, волков больше нет"));
    Play.nextPage();
    assertEquals("Вы Нашли : Зелье лечения.", Play.dialog());
    Play.nextPage();
    assertEquals("Вы нашли300 Очки опыта.", Play.dialog());
    Play.nextPage();
    assertEquals(POTION, Play.party().itemIds[0]);
    assertEquals(300, Play.party().slots[0].experience);

    Play.keys("R"); // the chain's next quest
    assertTrue(Play.dialog().startsWith("Я потерял кольцо"));
    Play.nextPage();
    GameSave.instance.inventory.quests.activateTyped((byte) 1, (short) RING);
    Play.keys("R");
    assertTrue(Play.dialog().startsWith("Моё кольцо!"));
    Play.nextPage();
    Play.nextPage();
    Play.nextPage();
    // No gold was picked up in this game, so the 50 is the ring quest's reward.
    assertEquals(50, Play.party().gold);
    Play.keys("R");
    assertEquals("Спасибо за кольцо, друг.", Play.dialog());
  }

  @Test
  public void job8CompanionJoinsAfterItsLinesAndLeavesTheMap() throws Exception {
    Play.newGame();
    // Down to 1,4, right to 2,4, then into Кара at 3,4.
    Play.keys("DRR");
    assertTrue(Play.dialog().startsWith("Меня зовут Кара."));
    assertNull(Play.party().slots[1]);
    Play.nextPage();
    assertEquals("Кара", Play.party().slots[1].template.name);
    assertEquals(-1, Play.objectAt(3, 4));
  }

  @Test
  public void job9SpellbookTeachesTheHero() throws Exception {
    Play.newGame();
    assertEquals(0, Play.party().slots[0].abilityFlags & 4);
    // Five downs reach 1,8, R reaches 2,8, and R meets the book at 3,8.
    Play.keys("DDDDDRR"); // the book at 3,8
    assertEquals("Вы Нашли Огненная стрела Книга заклинаний. Изучить сейчас?", Play.dialog());
    Play.keys("R");
    // R first moves the choice to Неа, and nextPage confirms it.
    Play.nextPage(); // Неа leaves the book unlearnt
    assertEquals(0, Play.party().slots[0].abilityFlags & 4);
    assertEquals(42, Play.objectAt(3, 8));
    Play.keys("R");
    Play.nextPage(); // Да
    assertEquals("Оран learnt Огненная стрела.", Play.dialog());
    assertEquals(4, Play.party().slots[0].abilityFlags & 4); // bit 2: its slot in SPELL_IDS
    assertEquals(-1, Play.objectAt(3, 8));
  }

  @Test
  public void job10GateTurnsBackUntilItsQuestIsReady() throws Exception {
    Play.newGame();
    // Up to 1,1, right to 8,1, down to 8,3, then into the gate at 9,3.
    Play.keys("UURRRRRRRDDR"); // to 8,3, then into the gate
    assertTrue(Play.dialog().startsWith("Вы не можете пройти сюда."));
    Screen gate = Play.screen();
    Play.keys("FF");
    assertSame(gate, Play.screen()); // its last line, ending in a space, is still to come
    Play.nextPage();
    Play.assertAt(0, 8, 3);
    // Completing the ring quest clears the gate's cell, so the next step goes through.
    GameSave.instance.inventory.quests.activateTyped((byte) 1, (short) RING);
    assertEquals(-1, Play.objectAt(9, 3));
    Play.keys("R");
    Play.assertAt(0, 9, 3);
  }

  @Test
  public void objectsAreFoundAfterAnIdThatIsMissing() {
    assertEquals("Торговец", ResourceLoader.loadObject((short) 4, false).name);
    // The loader returns null for an absent id and still finds the ids that follow it.
    assertNull(ResourceLoader.loadObject((short) 5, false)); // ids 5 to 8 are unused
    assertEquals("Кулаки", ResourceLoader.loadObject((short) 9, false).name);
  }

  @Test
  public void job11FindingTheQuestItemMakesItsQuestReady() throws Exception {
    Play.newGame();
    // The door leads to 12,5; the second L reaches 11,5, next to the ring at 10,5.
    Play.keys("DDDDDDLL");
    assertFalse(Play.party().quests.isReady((byte) FIND_QUEST));
    Play.keys("LF"); // takes the ring at 10,5
    assertTrue(Play.party().quests.isReady((byte) FIND_QUEST));
    assertFalse(Play.party().quests.isReady((byte) KILL_QUEST));
    // Steps back to 12,5, and the trigger there returns the hero to 1,9 on map 0.
    Play.keys("RR");
    Play.assertAt(0, 1, 9);
    assertEquals(-1, Play.objectAt(9, 3)); // the gate it keys has opened
  }
}
