package app.activity

/** How many activity changes (done, deleted, saved) this run has made; a session notes it when it starts. */
object ActivityCounter {
    @JvmField @Volatile var count = 0
}
