package app.ui3

import android.content.Context
import android.widget.FrameLayout

/** A screen's root frame: ActionRunner's kind 27 shows its bottom sheet over it. */
class ScreenRoot(context: Context) : FrameLayout(context)
