public class UnitType
{
    public short typeId;
    public byte kind;
    public byte category;
    public String name;
    
    /**
     * The name is copied into a new String from the given chars.
     */
    public UnitType(short typeId, byte category, char[] name, byte kind) {
        this.typeId = typeId;
        this.category = category;
        this.name = new String(name);
        this.kind = kind;
    }
}
