/**
 * Unit type carrying health, range limits, armor and a second kind used for target searches.
 */
public class UnitTemplate extends UnitType {
   public short maxHealth;
   public short hitPoints;
   public byte attackRange;
   public byte moveRange;
   public byte minRange;
   public byte armor;
   public byte kind2;
   public short spawnId;

   public UnitTemplate(short id, byte typeId, char[] name, byte kind) {
      super(id, typeId, name, kind);
   }
}
