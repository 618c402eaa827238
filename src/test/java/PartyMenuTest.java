/*
 * Tests the party menu that Play.softKey opens: saving and loading, resuming, inventory, character
 * info and the shop. Each step picks a row by its label with Play.choose, and rows() joins the
 * rows so a whole screen can be compared in one assert. count reads the party's parallel itemIds
 * and itemCounts arrays. Map positions come from key strings traced from the start cell 1,3, as in
 * MapJobsTest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 15 to 19: the menu's save and load, Продолжить, inventory, character info, and the shop. */
public class PartyMenuTest {
  static final short DAGGER = 10, BOW = 11, JERKIN = 13, RING = 16, POTION = 17;

  static String rows() {
    return String.join(" ", Play.menu());
  }

  /**
   * Returns the count at the first matching id, or 0 when the id is absent.
   */
  static int count(short id) {
    for (int i = 0; i < Play.party().itemIds.length; i++) {
      if (Play.party().itemIds[i] == id) return Play.party().itemCounts[i];
    }
    return 0;
  }

  @Test
  public void job15SaveAndLoadBringBackTheWholeGame() throws Exception {
    Play.newGame();
    Play.keys("RF"); // gold
    // D reaches 1,4, R reaches 2,4, and R meets Кара at 3,4; nextPage lets her join.
    Play.keys("DRR");
    Play.nextPage(); // Кара joins
    // Back to 1,4, down to 1,9, and through the door to 12,5 in the forest.
    Play.keys("LDDDDDL"); // into the forest
    // L reaches 11,5, and L then F takes the ring at 10,5. The first save is made here, and the D
    // that follows moves to 11,6.
    Play.keys("LLF"); // the ring
    Play.softKey();
    Play.choose("Сохранить игру");
    assertTrue(rows().contains("Слот 1 (Свободно)"));
    Play.choose("Слот 1");
    assertNull(Play.screen());
    Play.keys("D");
    Play.softKey();
    Play.choose("Сохранить игру");
    assertTrue(rows().contains("Слот 1 Слот 2 (Свободно)"));
    Play.choose("Слот 1"); // saved again: the slot holds only this save
    RecordStore slot = RecordStore.openRecordStore("Слот 1", false);
    // Saving again to Слот 1 replaces the earlier save, so the four records come from the second
    // save only.
    assertEquals(4, slot.getNumRecords()); // header, party, the forest and the village
    slot.closeRecordStore();

    Play.newGame();
    Play.softKey();
    Play.choose("Продолжить игру");
    assertEquals(Arrays.asList("Назад", "Слот 1"), Play.menu());
    Play.choose("Слот 1");
    assertNull(Play.screen());
    Play.assertAt(1, 11, 6);
    assertEquals(-1, Play.objectAt(10, 5));
    // The loaded hero's cell 11,6 reads 40, the same value the hero's cell has in MapJobsTest.
    assertEquals(40, ((byte[][]) Play.field(Play.world(), "fogMap"))[6][11]);
    assertEquals("Кара", Play.party().slots[1].template.name);
    assertArrayEquals(new short[] {DAGGER, JERKIN, 0, 0, 0}, Play.party().slots[0].equippedSlots);
    assertEquals(12, Play.party().slots[0].getBaseStat(0));
    assertEquals(1, Play.party().slots[1].level);
    assertEquals(50, Play.party().gold);
    assertEquals(1, count(RING));
    assertTrue(Play.party().quests.isReady((byte) 1));
    // Up to 11,5, right to 12,5, and the trigger returns the hero to 1,9 in the village.
    Play.keys("URR"); // back to the village: its gold and Кара stay gone
    Play.assertAt(0, 1, 9);
    assertEquals(-1, Play.objectAt(2, 3));
    assertEquals(-1, Play.objectAt(3, 4));
  }

  @Test
  public void job16ProdolzhitClosesTheMenuAndPlayResumes() throws Exception {
    Play.newGame();
    Play.keys("D");
    Play.softKey();
    assertEquals("Продолжить", Play.menu().get(0));
    Play.choose("Продолжить");
    assertNull(Play.screen());
    Play.assertAt(0, 1, 4);
    Play.keys("D");
    Play.assertAt(0, 1, 5);
  }

  @Test
  public void job17InventoryDetailsWearTakeOffAndThrowAway() throws Exception {
    Play.newGame();
    Play.keys("DDDRF"); // the potion
    Play.keys("RRRF"); // the bow
    Play.softKey();
    Play.choose("Инвентарь");
    Play.choose("Оран");
    Play.choose("Оружие");
    // The star marks the worn item; a new hero wears the dagger.
    assertEquals("Назад *Кинжал Лук", rows());
    Play.choose("Лук");
    assertEquals("Назад Детали Одеть Выкинуть", rows());
    Play.choose("Детали");
    assertTrue(rows(), rows().contains("Урон: 3") && rows().endsWith("Ловкость +1"));
    Play.key(Canvas.FIRE);
    PlayerStats hero = Play.party().slots[0];
    Play.choose("Одеть"); // the dagger goes back to the bag
    assertEquals("Назад *Лук Кинжал", rows());
    assertEquals(BOW, hero.equippedSlots[0]);
    // Ловкость is 12 base plus 1 from the jerkin and 1 from the bow; removing the bow drops it to
    // 13.
    assertEquals(14, hero.getStat(1)); // 12, the jerkin's 1 and the bow's 1
    assertEquals(1, count(DAGGER));

    Play.choose("*Лук");
    assertEquals("Назад Детали Снять Выкинуть", rows());
    Play.choose("Снять"); // back to the bag
    assertEquals(0, hero.equippedSlots[0]);
    assertEquals(1, count(BOW));
    assertEquals(13, hero.getStat(1));

    Play.choose("Кинжал");
    Play.choose("Одеть");
    Play.choose("*Кинжал");
    Play.choose("Выкинуть"); // a worn item thrown away is gone
    assertEquals(0, hero.equippedSlots[0]);
    assertEquals(0, count(DAGGER));
    assertEquals("Назад Лук", rows());
    Play.choose("Лук");
    Play.choose("Выкинуть");
    assertEquals("Назад", rows());
    // The potion stays in the bag through the weapon changes.
    assertEquals(1, count(POTION));
  }

  @Test
  public void job18CharacterInfoShowsStatsWithBaseValuesInBrackets() throws Exception {
    Play.newGame();
    Play.softKey();
    Play.choose("Инфо о"); // the label wraps: Инфо о, персонаже
    assertEquals("Назад Оран", rows());
    Play.choose("Оран");
    // The bracket holds the base value, 12; the 13 in front includes the worn jerkin's +1.
    assertEquals("Оран Выносливость: 12 Ловкость: 13(12) Мудрость: 10 Очки жизни: 40 Очки магии: 20"
        + " Очки опыта: 0 Уровень: 1 Золото: 0", rows());
    Play.key(Canvas.FIRE);
    assertEquals("Назад Оран", rows());
    Play.choose("Назад");
    assertEquals("Продолжить", Play.menu().get(0));
  }

  @Test
  public void job19ShopBuysWhileGoldLastsAndSellsAtAFifth() throws Exception {
    Play.newGame();
    Play.keys("RF"); // 50 gold
    // From 1,3, four rights reach 5,3, U reaches 5,2, and R meets the trader at 6,2.
    Play.keys("RRRRUR"); // the trader at 6,2
    assertTrue(Play.dialog().startsWith("Добро пожаловать в Магазин."));
    Play.nextPage();
    assertEquals("Назад Купить Продать", rows());
    Play.choose("Купить");
    assertEquals("Назад Меч [100 GP] Кольчуга [120 GP] Зелье лечения [20 GP]", rows());
    // The sword costs 100 and the purse holds 50.
    Play.choose("Меч"); // too dear: nothing changes
    assertEquals(50, Play.party().gold);
    assertEquals(0, Play.party().countItems());
    Play.choose("Зелье лечения");
    Play.choose("Зелье лечения");
    // Two potions at 20 each take the purse from 50 to 10.
    assertEquals(10, Play.party().gold);
    assertEquals(2, count(POTION));

    Play.choose("Назад");
    Play.choose("Продать");
    Play.choose("Другое");
    // The sell price of 4 is a fifth of the potion's 20, and (2) is the count held.
    assertEquals("Назад Зелье лечения(2) [4 GP]", rows());
    Play.choose("Зелье");
    assertEquals("Всё 1", rows());
    // With two potions held, a quantity menu opens. Selling 1 adds 4, so the purse goes from 10 to
    // 14.
    Play.choose("1");
    assertEquals(14, Play.party().gold);
    assertEquals(1, count(POTION));
    Play.choose("Зелье"); // a single one sells at once
    // With a single potion left, it sells with no quantity menu, and the purse goes from 14 to 18.
    assertEquals(18, Play.party().gold);
    assertEquals(0, count(POTION));
    Play.choose("Назад");
    Play.choose("Назад");
    // Three Назад steps back out of Продать, the shop and the menu, returning to play.
    Play.choose("Назад");
    assertNull(Play.screen());
  }
}
