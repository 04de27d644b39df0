package app.ui

import android.content.Context
import app.ui3.SegmentedControl

/** A two-option control (e.g. "Me" / "My team"): [onChange] gets true when the second option is picked. */
fun SegmentedControl(context: Context, items: List<String>, initial: Int, onChange: (Boolean) -> Unit): SegmentedControl =
    SegmentedControl(context, items, initial) { index: Int -> onChange(index == 1) }
