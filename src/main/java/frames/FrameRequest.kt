package frames

/** Who asked for a screen frame: called once with the bitmap (or null) and an error text. */
typealias FrameRequest = (Any?, Any?) -> Any?
