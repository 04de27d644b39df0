package app

import android.view.View
import android.widget.LinearLayout

/** A built section: [primary] is the whole screen, [secondary] the column its content goes into. */
class SectionHeaderResult(val primary: View, val secondary: LinearLayout)
