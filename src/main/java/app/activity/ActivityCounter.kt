package app.activity

/** How many activity changes (done, deleted, saved) this run has made; a session notes it when it starts. */
object ActivityCounter {
    @JvmField @Volatile var count = 0

    /** [count] under the name the meeting save's Undo moves it on by (a changed plan is read again). */
    var passed: Int
        get() = count
        set(value) { count = value }

    /** [count] under the name a meeting delete moves it on by. */
    var changeCount: Int
        get() = count
        set(value) { count = value }

    /** [count] under the name an activity draft's save moves it on by (ScheduleActivityContinuation, as SessionStats). */
    var savedCount: Int
        get() = count
        set(value) { count = value }
}
