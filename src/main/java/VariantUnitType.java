public class VariantUnitType extends UnitType
{
    /**
     * Not set by the constructor, so it starts at 0.
     */
    public short variant;
    
    public VariantUnitType(short typeId, byte category, char[] name, byte kind) {
        super(typeId, category, name, kind);
    }
}
