/*
 * An Extras whose map is seeded with all ExtrasDefaults entries.
 */
package app.extras

import app.core.Extras

class ExtrasCopy : Extras() {
    init {
        map.putAll(ExtrasDefaults.map)
    }
}
