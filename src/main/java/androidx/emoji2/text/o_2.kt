package androidx.emoji2.text

import app.dispatch.AppServices
import emojidata.EmojiTable

/**
 * One emoji of the metadata table that [repo] holds in its first slot, the [index]-th of its list.
 * [b] reads its entry; [c] caches whether the paint can draw it (0 not checked yet, 1 no, 2 yes).
 */
class o_2(private val repo: AppServices, private val index: Int) {
    @JvmField
    var c = 0

    fun b(): EmojiTable {
        val list = repo.first as EmojiTable
        val field = list.offset(6)
        val start = field + list.position
        val vector = list.buffer.getInt(start) + start
        val slot = vector + 4 + index * 4
        return EmojiTable(list.buffer, slot + list.buffer.getInt(slot))
    }

    /** The [at]-th code point of the emoji's sequence. */
    fun codepointAt(at: Int): Int {
        val item = b()
        val start = item.offset(16) + item.position
        val vector = item.buffer.getInt(start) + start
        return item.buffer.getInt(vector + 4 + at * 4)
    }
}
