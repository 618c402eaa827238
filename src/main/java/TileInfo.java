/**
 * A usable item (kind 2): the spell it casts, the power it casts it with, and its price.
 */
public class TileInfo extends UnitType {
   public short price;
   public byte spellId;
   public byte power;

   public TileInfo(short typeId, byte iconId, char[] name, byte kind) {
      super(typeId, iconId, name, kind);
   }
}
