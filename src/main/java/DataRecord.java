/**
 * A UnitType that adds public data arrays. The constructor only passes its arguments to UnitType.
 */
public class DataRecord extends UnitType {
   public short[] values;
   public byte count;
   public short width;
   public byte depth;
   public short[] offsets;
   public short height;
   public byte[] data;

   public DataRecord(short aiObjectType, byte mediaId, char[] name, byte type) {
      super(aiObjectType, mediaId, name, type);
   }
}
