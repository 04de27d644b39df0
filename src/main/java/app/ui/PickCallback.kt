package app.ui

/** The duplicate panel's "pick another record" answer: gets the picked record (a RecordHit). */
typealias PickCallback = (Any?) -> Any?
