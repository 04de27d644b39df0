/*
 * Pairs a success flag with a message describing how a delete turned out.
 */
package app.calendar

class DeleteResult(
    @JvmField val succeeded: Boolean,
    @JvmField val message: String
)
