/**
 * A party member (kind 11): base stats, level, experience, spell bits, worn items, dialog and
 * quest chain. The constructor only passes its arguments to UnitType.
 */
public class DataRecord extends UnitType {
   public short[] stats;
   public byte level;
   public short experience;
   public byte spellMask;
   public short[] worn;
   public short dialogId;
   public byte[] questIds;

   public DataRecord(short typeId, byte iconId, char[] name, byte kind) {
      super(typeId, iconId, name, kind);
   }
}
