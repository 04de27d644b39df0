/*
 * Reads a Reader to its end in 8192-char chunks and returns all the text as one string.
 */
package app.util

import java.io.Reader

object ReaderUtils {

    fun Reader.readText(): String {
        val out = StringBuilder()
        val buf = CharArray(8192)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            out.appendRange(buf, 0, n)
        }
        return out.toString()
    }
}
