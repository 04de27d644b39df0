package feed

/** One section of a feed, found by its [key] and shown under its [title]. */
class FeedSection(@JvmField val key: String, @JvmField val title: String)
