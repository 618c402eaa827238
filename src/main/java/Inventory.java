/*
 * Holds the party's state and runs the level-up prompts after an experience award. Items live in
 * three parallel arrays, gold and quest state sit beside them, and there are four character slots.
 * toBytes and fromBytes write and read these parts in the same order, so the two methods must
 * change together. awardExperience flags the characters that gained a level and opens a dialog
 * with this object as its callback. onEvent then walks the flagged characters one at a time,
 * offering an attribute upgrade for each, and closes the screen when none remain.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Party state: a growable item list, gold, quest state and up to four characters.
 */
public class Inventory
  implements Callback
{
  /**
   * The arrays share one index per entry, and an id of 0 marks a free entry that addItem reuses
   * and countItems skips.
   */
  public short[] itemIds = new short[10];
  public byte[] itemCounts = new byte[10];
  public byte[] itemKinds = new byte[10];

  public int gold = 0;
  public PlayerStats[] slots;
  public ItemSlots quests;
  private boolean[] levelUpPending;
  public static final byte[] ZERO_BYTES = { 0, 0, 0, 0 };
  /**
   * The character whose level-up is in progress, set by processLevelUp and read by
   * showLevelUpDialog and onEvent.
   */
  private PlayerStats selectedSlot;

  public Inventory() {
    this.slots = new PlayerStats[4];
    // clear writes into both slots and levelUpPending, so both must be allocated before it runs.
    this.levelUpPending = new boolean[4];
    clear();
    this.quests = new ItemSlots();
  }

  public void startFirstSlot() {
    this.slots[0] = new PlayerStats((short)0);
    this.slots[0].loadFromTemplate();
  }

  /**
   * Keeps the current array length and only zeroes the entries, and empties all four character
   * slots.
   */
  private void clear() {
    for (int i = 0; i < this.itemIds.length; i++) {
      this.itemIds[i] = 0;
      this.itemCounts[i] = 0;
      this.itemKinds[i] = 0;
    }
    for (byte i = 0; i < 4; i++) {
      this.slots[i] = null;
      this.levelUpPending[i] = false;
    }
  }

  /**
   * Objects of kind 3 add their amount to gold and take no entry; otherwise the amount is
   * added to a matching id, else a free entry is used, else all arrays grow by 10. Always returns
   * true.
   */
  public boolean addItem(short itemId, byte amount)
  {
    // The type is loaded only for its kind, which decides between gold and an item entry and is
    // stored with a new entry.
    UnitType type = ResourceLoader.loadObject(itemId, false);
    if (type.kind == 3) {
      this.gold += ((VariantUnitType)type).amount;
      return true;
    }
    // Matching is tried before free entries, so adding an id already held raises its count and
    // never takes a second entry.
    for (int i = 0; i < this.itemIds.length; i++) {
      if (this.itemIds[i] == itemId) {
        this.itemCounts[i] = ((byte)(this.itemCounts[i] + amount));
        return true;
      }
    }
    for (int i = 0; i < this.itemIds.length; i++) {
      if (this.itemIds[i] == 0) {
        this.itemIds[i] = itemId;
        this.itemCounts[i] = amount;
        this.itemKinds[i] = type.kind;
        return true;
      }
    }
    // With all 10 entries full, the new arrays have 20 places, the old entries are copied to 0 to
    // 9, and the new item goes to index 20 minus 10, which is 10.
    short[] ids = new short[this.itemIds.length + 10];
    byte[] counts = new byte[this.itemIds.length + 10];
    byte[] kinds = new byte[this.itemIds.length + 10];
    for (int i = 0; i < this.itemIds.length; i++) {
      ids[i] = this.itemIds[i];
      counts[i] = this.itemCounts[i];
      kinds[i] = this.itemKinds[i];
    }
    this.itemIds = ids;
    this.itemCounts = counts;
    this.itemKinds = kinds;

    this.itemIds[(this.itemIds.length - 10)] = itemId;
    this.itemCounts[(this.itemIds.length - 10)] = amount;
    this.itemKinds[(this.itemIds.length - 10)] = type.kind;
    return true;
  }

  /**
   * reset empties the entry outright; otherwise one unit is taken. Only the id is zeroed when the
   * count reaches 0, and false means the id was not held.
   */
  public boolean removeItem(short itemId, boolean reset) {
    for (int i = 0; i < this.itemIds.length; i++) {
      if (this.itemIds[i] == itemId) {
        if (reset) {
          this.itemCounts[i] = 0;
        } else {
          this.itemCounts[i]--;
        }
        if (this.itemCounts[i] == 0)
          this.itemIds[i] = 0;
        return true;
      }
    }
    return false;
  }

  public byte countItems() {
    byte count = 0;
    for (int i = 0; i < this.itemIds.length; i++) {
      if (this.itemIds[i] != 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * Layout is gold int, entry count byte, then id short, count byte and kind byte for each
   * entry, then the quest state, then the occupied character count and each character's state.
   */
  public byte[] toBytes() {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(buffer);
      stream.writeInt(this.gold);
      // The full array length is written, free entries included, so fromBytes rebuilds arrays of
      // the same capacity.
      stream.writeByte(this.itemIds.length);
      for (int i = 0; i < this.itemIds.length; i++) {
        stream.writeShort(this.itemIds[i]);
        stream.writeByte(this.itemCounts[i]);
        stream.writeByte(this.itemKinds[i]);
      }
      this.quests.save(stream);
      // Only occupied slots are counted and written, and fromBytes refills them from index 0, so
      // gaps between characters close up after a round trip.
      byte count = 0;
      for (int i = 0; i < this.slots.length; i++) {
        if (this.slots[i] != null)
          count++;
      }
      stream.writeByte(count);
      for (int i = 0; i < this.slots.length; i++)
        if (this.slots[i] != null)
          this.slots[i].writeState(stream);
      return buffer.toByteArray();
    } catch (Exception error) {
    }
    return null;
  }

  public void fromBytes(byte[] data) {
    // Clearing comes first, so null data leaves an empty inventory and a read that stops partway
    // keeps what was read before it.
    clear();
    if (data == null)
      return;
    ByteArrayInputStream buffer = new ByteArrayInputStream(data);
    DataInputStream stream = new DataInputStream(buffer);
    try {
      this.gold = stream.readInt();
      byte count = stream.readByte();
      this.itemIds = new short[count];
      this.itemCounts = new byte[count];
      this.itemKinds = new byte[count];
      for (int i = 0; i < count; i++) {
        this.itemIds[i] = stream.readShort();
        this.itemCounts[i] = stream.readByte();
        this.itemKinds[i] = stream.readByte();
      }
      this.quests.load(stream);
      count = stream.readByte();
      for (int i = 0; i < count; i++) {
        // Each character is created with id 0 and then given its state by readState from the
        // stream.
        this.slots[i] = new PlayerStats((short)0);
        this.slots[i].readState(stream);
      }
    } catch (Exception error) {
    }
  }

  /**
   * The new character takes the first empty slot; with all four occupied the call does nothing.
   */
  public void addSlot(short slotId) {
    for (int i = 0; i < this.slots.length; i++) {
      if (this.slots[i] == null) {
        this.slots[i] = new PlayerStats(slotId);
        this.slots[i].loadFromTemplate();
        return;
      }
    }
  }

  public void awardExperience(short experience) {
    for (int i = 0; i < this.slots.length; i++) {
      // Every occupied slot gains the experience, and each one for which gainExperience returns
      // true is queued for a level-up prompt.
      if ((this.slots[i] != null) && (this.slots[i].gainExperience(experience))) {
        this.levelUpPending[i] = true;
      }
    }
    ListNode message = new ListNode();
    message.text = "Вы нашли" + experience + " Очки опыта.";
    new TextDialog(message, this);
  }

  /**
   * Handles one queued character per call and returns, so each later call moves to the next one.
   * With none queued, the screen is closed.
   */
  private void processLevelUp() {
    for (int i = 0; i < this.levelUpPending.length; i++) {
      if (this.levelUpPending[i]) {
        this.selectedSlot = this.slots[i];
        this.levelUpPending[i] = false;
        showLevelUpDialog();
        return;
      }
    }
    ScreenManager.instance.setScreen(null);
  }

  /**
   * Example with two queued characters: "GTB" shows the first one's level-up text, another tag
   * opens the attribute menu, and a stat name upgrades that stat and moves on to the second
   * character. Any tag that is neither "GTB" nor one of the first three stat names opens the
   * attribute menu.
   */
  public void onEvent(String tag, long eventTime) {
    if (tag.equals("GTB")) {
      processLevelUp();
      return;
    }
    boolean found = false;
    for (int i = 0; i < 3; i++) {
      if (tag.equals(PlayerStats.statNames[i])) {
        this.selectedSlot.upgradeStat((byte)i);
        found = true;
        break;
      }
    }
    if (!found) {
      showAttributeMenu();
    } else
      processLevelUp();
  }

  private void showLevelUpDialog()
  {
    TextMenu menu = new TextMenu(this);
    menu.setMode(true, false);
    menu.addWrapped("Повышение уровня!", -1);
    menu.addWrapped("", -1);
    // Only the character's name line is given an icon id; the other lines pass -1.
    menu.addWrapped(this.selectedSlot.template.name, this.selectedSlot.template.iconId);
    menu.addWrapped("был повышен уровень!", -1);
    menu.addWrapped("Выберите атрибут", -1);
    menu.addWrapped("увеличить.", -1);
    menu.show();
  }

  private void showAttributeMenu() {
    TextMenu menu = new TextMenu(this);
    for (int i = 0; i < 3; i++) {
      menu.addWrapped(PlayerStats.statNames[i], -1);
    }
    menu.show();
  }
}
