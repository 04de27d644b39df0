package app.menu

/**
 * A record found by one of the searches of a lookup: the [record], the search it came from
 * ([groupIndex]), its place in that search's results ([recIndex]) and its match [score].
 */
class IndexedMatch(val record: ModelRecord, val groupIndex: Int, val recIndex: Int) {
    var score: Int = 0
}
