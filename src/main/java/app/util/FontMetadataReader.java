/*
 * Finds the emoji metadata inside a font file: it walks the table directory to the meta table,
 * scans that table's data maps for an Emji or emji record, and returns a MetadataTable pointing at
 * the record's root inside a duplicate of the buffer, so the caller's position is left alone. A
 * missing table or record raises IOException.
 */
package app.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;

import metadata.MetadataTable;

public abstract class FontMetadataReader {
   public static MetadataTable readMetadata(MappedByteBuffer buffer) throws IOException {
      ByteBuffer byteBuffer = buffer.duplicate();
      byteBuffer.order(ByteOrder.BIG_ENDIAN);
      // The directory header skips the 4-byte version, reads the unsigned table count, then skips
      // 6 bytes to the first 16-byte record of tag, checksum, offset and length.
      byteBuffer.position(byteBuffer.position() + 4);
      int tableCount = byteBuffer.getShort() & 0xffff;
      if (tableCount > 100) {
         throw new IOException("Cannot read metadata.");
      }

      byteBuffer.position(byteBuffer.position() + 6);
      long metaOffset = -1L;

      for(int i = 0; i < tableCount; ++i) {
         int currentTag = byteBuffer.getInt();
         byteBuffer.position(byteBuffer.position() + 4);
         long currentOffset = byteBuffer.getInt() & 0xffffffffL;
         byteBuffer.position(byteBuffer.position() + 4);
         // 0x6D657461, the "meta" table tag
         if (1835365473 == currentTag) {
            metaOffset = currentOffset;
            break;
         }
      }

      if (metaOffset != -1L) {
         // Offsets are absolute, so this relative skip lands on index metaOffset; the 12 further
         // bytes put the reader on the data-map count, and each map record is 12 bytes.
         int skip = (int)(metaOffset - (long)byteBuffer.position());
         byteBuffer.position(byteBuffer.position() + skip);
         byteBuffer.position(byteBuffer.position() + 12);
         long recordCount = byteBuffer.getInt() & 0xffffffffL;

         for(int i = 0; i < recordCount; ++i) {
            int tag = byteBuffer.getInt();
            long dataOffset = byteBuffer.getInt() & 0xffffffffL;
            byteBuffer.getInt();
            // 0x456D6A69 "Emji" or 0x656D6A69 "emji"
            if (1164798569 == tag || 1701669481 == tag) {
               byteBuffer.position((int)(dataOffset + metaOffset));
               MetadataTable table = new MetadataTable();
               // The record data is little-endian: the int at its start gives the root offset, and
               // the signed int at the root, subtracted from the root index, gives the vtable
               // start, whose first short is its size.
               byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
               int valueOffset = byteBuffer.getInt(byteBuffer.position());
               int valueStart = byteBuffer.position() + valueOffset;
               table.buffer = byteBuffer;
               table.position = valueStart;
               valueOffset = valueStart - byteBuffer.getInt(valueStart);
               table.vtableStart = valueOffset;
               table.vtableSize = byteBuffer.getShort(valueOffset);
               return table;
            }
         }
      }

      throw new IOException("Cannot read metadata.");
   }
}
