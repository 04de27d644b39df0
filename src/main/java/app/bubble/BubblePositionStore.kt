package app.bubble

import app.form.PrefStore
import app.profile.PayloadWrapper

/** The bubble's saved resting places, kept in [prefs] in PayloadWrapper's position format. */
class BubblePositionStore(val prefs: PrefStore) {
    private val positions = PayloadWrapper(0, prefs)

    fun read(key: PositionKey): Offset? = positions.readPosition(key)

    fun write(key: PositionKey, offset: Offset) = positions.writePosition(key, offset)

    fun clear(key: PositionKey) = prefs.removeKey("pos_" + key.key)
}
