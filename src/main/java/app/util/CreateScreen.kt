package app.util

import java.io.File

/** Local data folders and files removed by name (the storage reset's groups). */
object CreateScreen {
    /**
     * Deletes each of [names] under [dir], folders with all they hold, and returns whether none
     * of them is left. Every name gets a delete attempt, even after an earlier one fails.
     */
    @JvmStatic
    fun deleteNamed(dir: File, vararg names: String): Boolean =
        names.map { name -> File(dir, name).let { file -> !file.exists() || file.deleteRecursively() } }
            .all { it }
}
