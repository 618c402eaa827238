/**
 * An encounter (kind 7): monster ids with their counts, the experience it pays and its loot.
 */
public class Artifact extends UnitType {
    /**
     * Fields are set by the caller after construction.
     */
    public short experience;
    public short[] lootIds;
    public short[] monsterIds;
    public byte[] monsterCounts;

    public Artifact(short typeId, byte iconId, char[] name, byte kind) {
        super(typeId, iconId, name, kind);
    }
}
