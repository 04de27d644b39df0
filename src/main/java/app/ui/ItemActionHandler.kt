package app.ui

import android.widget.LinearLayout
import app.activity2.ActionKind
import app.activity2.TodayItem

/** Carries out one of a Today item's actions ([ActionKind]) for the item shown in [row]. */
interface ItemActionHandler {
    fun performAction(item: TodayItem, kind: ActionKind, row: LinearLayout)
}
