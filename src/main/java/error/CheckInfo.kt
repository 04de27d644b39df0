package error

/** One check result at horizontal position [x]. */
class CheckInfo(val x: Int)
