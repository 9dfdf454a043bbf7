package unnamed;

public final class RecordHeader extends ByteReader {
   public short groupId;
   public short channelId;
   public int startTime;
   public int endTime;
   public byte recordType;
   public byte recordFlag;
   public int fileSize;

   public RecordHeader() {
   }

   public RecordHeader(byte[] data, int offset) {
      this.parseFrom(data, offset);
   }

   /**
    * 20 bytes: 2+2 for the ids, 4+4 for the times, 1+1 for type and flag, 2 skipped, 4 for file
    * size.
    */
   public final int getRecordSize() {
      return 20;
   }

   /**
    * Reads the 20 bytes starting at offset, so data needs that many from there.
    */
   public final void parseFrom(byte[] data, int offset) {
      this.groupId = this.readInt16(data, offset);
      offset += 2;
      this.channelId = this.readInt16(data, offset);
      offset += 2;
      this.startTime = this.readInt32(data, offset);
      offset += 4;
      this.endTime = this.readInt32(data, offset);
      offset += 4;
      this.recordType = data[offset++];
      this.recordFlag = data[offset++];
      // two bytes skipped before the file size
      ++offset;
      ++offset;
      this.fileSize = this.readInt32(data, offset);
   }
}
