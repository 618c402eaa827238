/**
 * Base record of a loaded game object: type id, kind, icon id, and a name built from a char array.
 */
public class UnitType
{
    public short typeId;
    public byte kind;
    public byte iconId;
    public String name;
    
    public UnitType(short typeId, byte iconId, char[] name, byte kind) {
        this.typeId = typeId;
        this.iconId = iconId;
        this.name = new String(name);
        this.kind = kind;
    }
}
