package metadata;

import java.nio.ByteBuffer;

/**
 * The root table of a font's emoji metadata: its buffer, where the table starts, and its vtable.
 */
public final class MetadataTable {
    public ByteBuffer buffer;
    public int position;
    public int vtableStart;
    public int vtableSize;
}
