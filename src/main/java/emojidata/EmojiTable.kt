package emojidata

import java.nio.ByteBuffer

/**
 * One table of the emoji metadata (a flatbuffer in [buffer], starting at [position]): the emoji
 * list, or one emoji's entry. [offset] gives a field's offset from [position], 0 when the table
 * does not have the field.
 */
class EmojiTable(val buffer: ByteBuffer, val position: Int) {
    fun offset(field: Int): Int {
        val vtable = position - buffer.getInt(position)
        return if (field < buffer.getShort(vtable)) buffer.getShort(vtable + field).toInt() else 0
    }
}
