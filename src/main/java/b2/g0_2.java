package b2;

import emojidata.EmojiTable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The emoji font's metadata reader (MetadataListReader) under its decompiled name: [a] finds the
 * emoji metadata in the font's OpenType "meta" table and returns its root table.
 */
public final class g0_2 {
    private static final int META_TABLE = 0x6D657461; // "meta"
    private static final int EMJI_TAG = 0x456D6A69; // "Emji"
    private static final int EMJI_TAG_DEPRECATED = 0x656D6A69; // "emji"

    private g0_2() {
    }

    public static EmojiTable a(ByteBuffer font) throws IOException {
        ByteBuffer buffer = font.duplicate();
        buffer.order(ByteOrder.BIG_ENDIAN);
        int start = buffer.position();
        int tables = buffer.getShort(start + 4) & 0xFFFF;
        long metaOffset = -1;
        for (int i = 0; i < tables; i++) {
            int record = start + 12 + i * 16;
            if (buffer.getInt(record) == META_TABLE) {
                metaOffset = buffer.getInt(record + 8) & 0xFFFFFFFFL;
                break;
            }
        }
        if (metaOffset == -1) throw new IOException("Cannot read metadata.");
        int meta = start + (int) metaOffset;
        long maps = buffer.getInt(meta + 12) & 0xFFFFFFFFL;
        for (int i = 0; i < maps; i++) {
            int map = meta + 16 + i * 12;
            int tag = buffer.getInt(map);
            if (tag == EMJI_TAG || tag == EMJI_TAG_DEPRECATED) {
                int data = meta + (int) (buffer.getInt(map + 4) & 0xFFFFFFFFL);
                // The metadata is a flatbuffer, which is little-endian.
                ByteBuffer list = buffer.duplicate();
                list.order(ByteOrder.LITTLE_ENDIAN);
                return new EmojiTable(list, list.getInt(data) + data);
            }
        }
        throw new IOException("Cannot read metadata.");
    }
}
