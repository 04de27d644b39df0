package app.assist.state

/** A scored pair of files, with the seconds each side covers. */
class ScoredFilePair(val secondsPerSide: Int)
