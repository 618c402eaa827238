/**
 * Unit type carrying per-tile health, movement cost and defense.
 */
public class TileInfo extends UnitType {
   public short health;
   public byte moveCost;
   public byte defense;

   public TileInfo(short id, byte typeId, char[] name, byte kind) {
      super(id, typeId, name, kind);
   }
}
