package app.ui

import android.content.Context
import android.view.View
import app.util.ViewFactory

/** [ViewFactory.setMargins] under the name the save review styles its search panel with. */
object ViewStyles {
    @JvmStatic
    fun style(view: View, ctx: Context, top: Int?, bottom: Int?, start: Int?, end: Int?, mask: Int) =
        ViewFactory.setMargins(view, ctx, top, bottom, start, end, mask)
}
