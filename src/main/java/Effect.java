/**
 * Holds one effect's fields; subtype, value and duration default to -1.
 */
public class Effect {
     
    public byte category;
    public byte subtype = -1;
    public short value = -1;
    public byte duration = -1;
    public short[] extraValues = null;
     
}
