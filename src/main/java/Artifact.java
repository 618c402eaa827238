public class Artifact extends UnitType {
    /**
     * Fields are set by the caller after construction.
     */
    public short power;
    public short[] bonuses;
    public short[] requirements;
    public byte[] slotTypes;

    public Artifact(short typeId, byte kind, char[] name, byte category) {
        super(typeId, kind, name, category);
    }
}
