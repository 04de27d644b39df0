package app.bubble

/** The bubble's size; stored by [key], [dp] across. */
enum class BubbleSize(val key: String, val label: String, val dp: Int) {
    S("s", "Small", 44),
    M("m", "Medium", 52),
    L("l", "Large", 60),
}
