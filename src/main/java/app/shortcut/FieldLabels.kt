package app.shortcut

import java.util.concurrent.ConcurrentHashMap

/** The labels of the fields the shortcut screens have read, keyed "model/field". */
object FieldLabels {
    val labels: MutableMap<String, String> = ConcurrentHashMap()
}
