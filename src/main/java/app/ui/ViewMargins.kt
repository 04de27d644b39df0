package app.ui

import android.content.Context
import android.view.View

/** Sets this view's top margin to [topDp], as the field list's hint and search box take it. */
fun View.applyMargins(ctx: Context, topDp: Int) = ViewFactory.setMargins(this, ctx, topDp)
