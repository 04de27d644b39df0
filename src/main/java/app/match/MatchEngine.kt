package app.match

/** Matches the editor's input; [onLearn] is told of each match it learns. */
class MatchEngine {
    var onLearn: ((String) -> Unit)? = null
}
