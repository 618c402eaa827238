/**
 * A UnitType with an extra amount, zero until assigned.
 */
public class VariantUnitType extends UnitType
{
    public short amount;
    
    public VariantUnitType(short typeId, byte iconId, char[] name, byte kind) {
        super(typeId, iconId, name, kind);
    }
}
