package app.media

/** Where the "add another screen" capture of an attach session stands. */
enum class AddState { IDLE, WAITING_FOR_SCROLL, CAPTURING }
