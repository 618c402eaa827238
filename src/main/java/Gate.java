/**
 * A door whose opening depends on the quest slot questId.
 */
public class Gate extends UnitType {
    public byte questId;
    public boolean requiresKey;
    
    public Gate(short typeId, byte iconId, char[] name, byte kind) {
        super(typeId, iconId, name, kind);
    }
}
