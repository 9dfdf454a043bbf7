package unnamed;

public final class SliceHeader extends ByteReader {
   public short frameType;
   public short channelId;
   public int firstFieldSize;
   public int flags;
   public byte qp;
   public byte filterIdc;
   public int dataSize;

   public SliceHeader() {
   }

   public SliceHeader(byte[] data, int offset) {
      this.parseFrom(data, offset);
   }

   /**
    * 20 bytes: 2+2 for the frame type and id, 4+4 for the first field size and flags, 1+1 for qp and
    * filter idc, 2 skipped, 4 for the data size.
    */
   public final int getRecordSize() {
      return 20;
   }

   /**
    * Reads the 20 bytes starting at offset, so data needs that many from there.
    */
   public final void parseFrom(byte[] data, int offset) {
      this.frameType = this.readInt16(data, offset);
      offset += 2;
      this.channelId = this.readInt16(data, offset);
      offset += 2;
      this.firstFieldSize = this.readInt32(data, offset);
      offset += 4;
      this.flags = this.readInt32(data, offset);
      offset += 4;
      this.qp = data[offset++];
      this.filterIdc = data[offset++];
      // two bytes skipped before the data size
      ++offset;
      ++offset;
      this.dataSize = this.readInt32(data, offset);
   }
}
