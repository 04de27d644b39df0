/*
 * Draws a square bitmap with a circle filled in a named accent colour and a drawable icon, tinted
 * white, centred on it.
 */
package app.activity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.core.graphics.applyCanvas
import androidx.core.graphics.createBitmap
import app.util.IconResolver

internal fun createIconBitmap(size: Int,ctx:Context,iconName:String,colour:String): Bitmap = createBitmap(size, size).applyCanvas {
    drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = IconResolver.hueByName(colour).accent })
    // The inset is 24% of the size on each side, so at size 100 the icon spans 24 to 76; mutate
    // keeps the tint off other users of that drawable.
    ContextCompat.getDrawable(ctx,IconResolver.iconResourceByName(iconName))
        ?.mutate()?.apply { val p = (size * 0.24f).toInt(); setBounds(p, p, size - p, size - p); setTint(0xFFFFFFFF.toInt()); draw(this@applyCanvas) }
}
