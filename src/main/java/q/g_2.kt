package q

import android.content.Context
import android.graphics.Typeface
import androidx.core.graphics.TypefaceCompat
import androidx.core.provider.FontsContractCompat

/** TypefaceCompat under its decompiled name; [a] is its implementation, [b] builds a typeface from fetched fonts. */
object g_2 {
    @JvmField val a: g_2 = this

    fun b(context: Context, fonts: Array<FontsContractCompat.FontInfo>, style: Int): Typeface? =
        TypefaceCompat.createFromFontInfo(context, null, fonts, style)
}
