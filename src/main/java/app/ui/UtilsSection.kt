package app.ui

import android.widget.LinearLayout

/** The editor's utilities section, built in [container] (kind 2: the capture panel's extras row). */
class UtilsSection(val container: LinearLayout, val kind: Int)
