package common

/** Loads the component classes a form collector's helper works with: init() loads this class. */
object ComponentInit {
    @JvmStatic
    fun init() {}
}
