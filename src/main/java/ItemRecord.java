/**
 * A monster (kind 9): tier, weapon id, accuracy, speed, bonus, health, magic, action points and
 * spell bits.
 */
public class ItemRecord extends UnitType
{
  public byte tier;
  public short weaponId;
  public byte accuracy;
  public byte speed;
  public byte bonus;
  public short health;
  public short magic;
  public byte actionPoints;
  public byte spellMask;

  public ItemRecord(short typeId, byte iconId, char[] name, byte kind)
  {
    super(typeId, iconId, name, kind);
  }
}
