package app.ui

import android.content.Context
import android.view.View

/** Sets this view's top margin to [topDp] and its bottom one to [bottom] (in dp), as the field list's hint and search box and a save's banners take them. */
fun View.applyMargins(ctx: Context, topDp: Int? = null, bottom: Int? = null) = ViewFactory.setMargins(this, ctx, topDp, bottom)
