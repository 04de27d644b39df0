package shared

/** Loads the classes a task's helper works with: init() loads this class. */
object LoaderInit {
    @JvmStatic
    fun init() {}
}
