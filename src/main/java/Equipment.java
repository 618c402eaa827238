/**
 * A weapon (kind 5): range, damage, the stat it raises, by how much, and its price; the
 * constructor sets only the base fields.
 */
public class Equipment extends UnitType {
    public byte range;
    public byte damage;
    public byte stat;
    public byte bonus;
    public short price;
    
    public Equipment(short typeId, byte iconId, char[] name, byte kind) {
        super(typeId, iconId, name, kind);
    }
}
