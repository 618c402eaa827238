/*
 * Keeps a character's persistent record: five base stats, five equipment slots, experience, level
 * and ability bits. Totals are derived by adding equipment bonuses to the base stats. The totals
 * are cached in totalStats and totalArmor and rebuilt lazily by recalculateStats once a mutator
 * has cleared statsCurrent. Equipping and discarding move item ids between the slots and
 * GameSave's inventory. readState and writeState share one field order: template id, five slots,
 * base stats, ability byte, experience int, level byte.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PlayerStats {
     
    public short[] equippedSlots; // References to equipped items given by the Loader itemId
    public int experience;
    public byte level; // Bounded implicitely by experience
    /**
     * Loaded with the true flag. Its typeId selects the DataRecord in loadFromTemplate and is
     * written first when saving.
     */
    public UnitType template;
    /**
     * Indexed like statNames; totalStats caches these values plus equipment bonuses.
     */
    private short[] baseStats;
    private short[] totalStats;
    private byte totalArmor;
    /**
     * True while the totals are current; every change sets it false to force recalculation.
     */
    private boolean statsCurrent = false;
    /**
     * One bit per ability, set by setFlag; CombatUnit copies it into spellMask.
     */
    public byte abilityFlags;
    public static final String[] statNames = {
            "Выносливость", "Ловкость", "Мудрость", "Очки жизни", "Очки магии"
    };
     
    public PlayerStats(short typeId) {
        this.template = ResourceLoader.loadObject(typeId, true);
        equippedSlots = new short[5]; //weapon, 4 armors
        // An id of 0 marks an empty slot.
        for (int i=0; i<equippedSlots.length; i++) equippedSlots[i] = 0;
        baseStats = new short[statNames.length];
        totalStats = new short[statNames.length];
        abilityFlags = 0;
    }
     
    /**
     * Kind 5 is equipped in slot 0 and kind 6 in slot slot+1; any other kind goes back to the
     * inventory. The replaced item returns to the inventory first.
     */
    public void equipItem(UnitType item, boolean remove) {
        statsCurrent = false;
        short prevItem;
        // Kind 5 is the weapon slot; a previous id of 0 means nothing is returned to the
        // inventory.
        if (item.kind == 5) {
            prevItem = equippedSlots[0];
        } else if (item.kind == 6) {
            StatRecord armor = (StatRecord) item;
            // Armour slot values 0 to 3 map to array indices 1 to 4.
            prevItem = equippedSlots[armor.slot+1];
        } else {
            GameSave.instance.inventory.addItem(item.typeId, (byte)1); // return unknown item to the inventory
            return;
        }
        if (prevItem != 0)
            GameSave.instance.inventory.addItem(prevItem, (byte)1); // return previously used item to the inventory
        if (item.kind == 5) {
            equippedSlots[0] = item.typeId;
        } else {
            StatRecord armor = (StatRecord) item;
            equippedSlots[armor.slot+1] = item.typeId;
        }
        // Pass true when the item comes from the inventory. loadFromTemplate passes false for worn
        // items.
        if (remove)
            GameSave.instance.inventory.removeItem(item.typeId, false);
    }
     
    public void discardItem(UnitType item) {
        statsCurrent = false;
        GameSave.instance.inventory.addItem(item.typeId, (byte)1); // return item to inventory
        // clearSlot treats any kind other than 5 as armour and casts it to StatRecord.
        clearSlot(item);
    }
     
    public void clearSlot(UnitType item) {
        statsCurrent = false;
        if (item.kind == 5) {
            equippedSlots[0] = 0;
        } else {
            StatRecord armor = (StatRecord) item;
            equippedSlots[armor.slot+1] = 0;
        }
    }
     
    public void setFlag(byte flag) {
        // Ability bits cannot be gained while base magic points are 0.
        if (baseStats[4] == 0) return;
        // Flag 3 becomes bit value 8.
        flag = (byte) (1 << flag);
        abilityFlags |= flag;
    }
     
    /**
     * Get base stat without modification of items.
     */
    public short getBaseStat(int stat) {
        return baseStats[stat];
    }
     
    /**
     * Get the stat resulting from base stat and item modificators.
     */
    public short getStat(int stat) {
        recalculateStats();
        return totalStats[stat];
    }
     
    public Equipment getWeapon() {
        // An empty weapon slot falls back to object 9, so the result is never taken from slot id
        // 0.
        if (equippedSlots[0] != 0)
            return (Equipment) ResourceLoader.loadObject(equippedSlots[0], false);
        else
            return (Equipment) ResourceLoader.loadObject((short) 9, false);
    }
     
    public void loadFromTemplate() {
        DataRecord data = (DataRecord) ResourceLoader.loadObject(template.typeId, false);
        baseStats = data.stats;
        level = data.level;
        experience = data.experience;
        abilityFlags = data.spellMask;
        // Each worn item goes through equipItem without an inventory removal; any item it replaces
        // is still added to the inventory.
        for (int i=0; i<data.worn.length; i++)
            equipItem(ResourceLoader.loadObject(data.worn[i], false), false);
    }
     
    public void readState(DataInputStream dis) {
        statsCurrent = false;
        try {
            // Reads in exactly the order writeState writes. A failure partway through leaves the
            // fields read so far in place.
            template = ResourceLoader.loadObject(dis.readShort(), true);
            for (int i = 0; i < equippedSlots.length; i++)
                equippedSlots[i] = dis.readShort();
            for (int i = 0; i < baseStats.length; i++)
                baseStats[i] = dis.readShort();
            abilityFlags = dis.readByte();
            experience = dis.readInt();
            level = dis.readByte();
        } catch(Exception ex) {
        }
    }
     
    public void writeState(DataOutputStream dos)  {
        try {
            dos.writeShort(template.typeId);
            for (int i = 0; i < equippedSlots.length; i++)
                dos.writeShort(equippedSlots[i]);
            for (int i = 0; i < baseStats.length; i++)
                dos.writeShort(baseStats[i]);
            dos.writeByte(abilityFlags);
            dos.writeInt(experience);
            dos.writeByte(level);
        } catch (Exception ex) {
        }
    }
     
    public boolean gainExperience(short exp) {
        experience += exp;
        // The threshold doubles per level: levels 0 and 1 need 1000, level 2 needs 2000, level 3
        // needs 4000. One call raises the level by at most one.
        int nextLevel = 1000;
        for (int i = 1; i < level; i++)
            nextLevel *= 2;
        if (experience >= nextLevel) {
            level++;
            return true;
        }
        return false;
    }
     
    public void upgradeStat(byte stat) {
        // Every upgrade also adds 10 hit points and 5 magic points; upgrading stat 3 itself
        // therefore adds 11.
        baseStats[stat]++;
        baseStats[3] += 10;
        baseStats[4] += 5;
        statsCurrent = false;
        recalculateStats();
    }
     
    private void recalculateStats()
   {
      // Skips the rebuild while the cache is current.
      if( statsCurrent )
      {
         return;
      }
      int i;
      for( i = 0; i < baseStats.length; ++i )
      {
         totalStats[i] = baseStats[i];
      }
      totalArmor = 0;

      for( i = 0; i < equippedSlots.length; ++i )
      {
         if( equippedSlots[i] == 0 )
         {
            continue;
         }
         // Slot 0 is read as Equipment and adds no armour. Slots 1 to 4 are StatRecords that also
         // add armour. For example, pieces of 3 and 5 give a total of 8.
         if( i == 0 )
         {
            Equipment equip = (Equipment) ResourceLoader.loadObject( equippedSlots[ 0 ], false );
            if( equip.stat != 0 )
            {
               // stat is a 1-based stat index; 0 adds nothing.
               totalStats[ equip.stat - 1 ] += equip.bonus;
            }
         }
         else
         {
            StatRecord equip = (StatRecord) ResourceLoader.loadObject( equippedSlots[ i ], false );
            if( equip.stat != 0 )
            {
               totalStats[ equip.stat - 1 ] += equip.bonus;
            }
            totalArmor += equip.armor;
         }
      }
      statsCurrent = true;
   }
     
    /**
     * totalArmor is a byte and sums the armour of every worn piece, so large sums wrap.
     */
    public byte getTotalArmor() {
        recalculateStats();
        return totalArmor;
    }
}
