/**
 * A spell (kind 4): its effect, which is also its slot in Creature.SPELL_IDS, power, stamina
 * cost, the rings it reaches, the flags its targets must match, and its effect sprite.
 */
public class UnitTemplate extends UnitType {
   public short targetMask;
   public short targetFlags;
   public byte effect;
   public byte power;
   public byte cost;
   public byte lastRing;
   public byte firstRing;
   public short spriteId;

   public UnitTemplate(short typeId, byte iconId, char[] name, byte kind) {
      super(typeId, iconId, name, kind);
   }
}
