/**
 * Unit type record with a level, a parameter list, a weight and a lock flag.
 */
public class CharacterRecord extends UnitType
{
  public byte level;
  public short[] params;
  public short weight;
  public boolean locked;
  public byte[] data;

  public CharacterRecord(short mapping, byte type, char[] text, byte flags)
  {
    super(mapping, type, text, flags);
  }
}
