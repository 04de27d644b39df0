package app.dispatch2

/**
 * The record a chat capture is aimed at, as the panel captured it: its model, id and shown name
 * (the name may be blank; the model and name are read as text).
 */
class DispatchState(
    @JvmField val modelName: Any?,
    @JvmField val recordId: Int,
    @JvmField val displayName: Any?,
)
