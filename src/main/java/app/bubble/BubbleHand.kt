package app.bubble

/** The screen edge the bubble rests on by default; stored by [key]. */
enum class BubbleHand(val key: String, val label: String) {
    LEFT("left", "Left"),
    RIGHT("right", "Right"),
}

typealias Hand = BubbleHand
