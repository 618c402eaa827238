/**
 * A door whose opening depends on the quest slot keyId.
 */
public class Gate extends UnitType {
    public byte keyId;
    public boolean requiresKey;
    
    public Gate(short typeId, byte kind, char[] initialData, byte tier) {
        super(typeId, kind, initialData, tier);
    }
}
