package b2

import android.content.Context
import android.net.Uri
import androidx.core.graphics.TypefaceCompatUtil
import java.nio.ByteBuffer

/** TypefaceCompatUtil under its decompiled name: [e] maps a font file into memory, null when it cannot be read. */
object fg {
    @JvmStatic
    fun e(context: Context, uri: Uri): ByteBuffer? = TypefaceCompatUtil.mmap(context, null, uri)
}
