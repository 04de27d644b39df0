package app.util

import app.common.PrefsHandle

/** What match learning reads: the stored settings, when there are any, and the user's own examples. */
object Learning {
    var prefsHandle: PrefsHandle? = null
    val ownExamples = ArrayList<String>()
}
