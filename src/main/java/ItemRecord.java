/**
 * Unit type record for an item with damage, range, speed, uses, durability, value and quality.
 */
public class ItemRecord extends UnitType
{
  public byte tier;
  public short damage;
  public byte range;
  public byte speed;
  public byte uses;
  public short durability;
  public short value;
  public byte quality;
  public byte flags;

  public ItemRecord(short mapping, byte type, char[] text, byte flags)
  {
    super(mapping, type, text, flags);
  }
}
