/**
 * Unit type record holding four attribute values and a cost.
 */
public class StatRecord extends UnitType
{
  public byte strength;
  public byte agility;
  public byte intellect;
  public byte luck;
  public short cost;

  public StatRecord(short mapping, byte type, char[] text, byte flags)
  {
    super(mapping, type, text, flags);
  }
}
