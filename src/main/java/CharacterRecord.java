/**
 * A person (kind 8): level 1 is a merchant with a stock; others have a dialog, a lock flag and a
 * quest chain.
 */
public class CharacterRecord extends UnitType
{
  public byte level;
  public short[] stock;
  public short dialogId;
  public boolean locked;
  public byte[] questIds;

  public CharacterRecord(short typeId, byte iconId, char[] name, byte kind)
  {
    super(typeId, iconId, name, kind);
  }
}
