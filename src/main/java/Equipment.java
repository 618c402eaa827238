/**
 * Item stats on top of UnitType; the constructor sets only the base fields.
 */
public class Equipment extends UnitType {
    public byte power;
    public byte defense;
    public byte tier;
    public byte durability;
    public short weight;
    
    public Equipment(short typeId, byte kind, char[] initialData, byte tier) {
        super(typeId, kind, initialData, tier);
    }
}
