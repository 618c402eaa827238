/**
 * A piece of armour (kind 6): its slot, armour, the stat it raises, by how much, and its price.
 */
public class StatRecord extends UnitType
{
  public byte slot;
  public byte bonus;
  public byte armor;
  public byte stat;
  public short price;

  public StatRecord(short typeId, byte iconId, char[] name, byte kind)
  {
    super(typeId, iconId, name, kind);
  }
}
