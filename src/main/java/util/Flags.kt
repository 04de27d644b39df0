package util

/** Whether an optional setting (such as a module's model name) is there. */
object Flags {
    fun isSet(value: Any?): Boolean = value != null
}
