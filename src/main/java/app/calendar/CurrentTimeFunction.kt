/*
 * Supplies the current wall-clock time in epoch milliseconds as a no-argument function.
 */
package app.calendar

private object CurrentTimeFunction : Function0<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
