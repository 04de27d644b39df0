package app.odoo.sync

import java.io.File
import java.io.FileFilter
import java.util.regex.Pattern

class FileNameFilter(type: Int) : FileFilter {
    val type: Int

    /**
     * @param type 0, 1: account-scoped settings files (settings.cN.json)
     *             2: account-scoped state files (state.cN.json)
     *             3: recents files (recents.json, recents.cN.json)
     *             4, 5: files ending in .mc
     *             other: account-scoped state files (state.cN.json)
     */
    init {
        this.type = type
    }

    override fun accept(file: File): Boolean {
        return when (type) {
            // matches() tests the whole name. "settings.json" and "settings.c3.json.bak" are both
            // rejected.
            0 -> Pattern.compile("settings\\.c\\d+\\.json").matcher(file.name).matches()
            1 -> Pattern.compile("settings\\.c\\d+\\.json").matcher(file.name).matches()
            2 -> Pattern.compile("state\\.c\\d+\\.json").matcher(file.name).matches()
            // The account part is optional, so the unscoped "recents.json" matches too.
            3 -> Pattern.compile("recents(\\.c\\d+)?\\.json").matcher(file.name).matches()
            4 -> file.name.endsWith(".mc")
            5 -> file.name.endsWith(".mc")
            else -> Pattern.compile("state\\.c\\d+\\.json").matcher(file.name).matches()
        }
    }
}
