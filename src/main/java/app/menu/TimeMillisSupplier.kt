/*
 * Supplies the current wall-clock time in milliseconds as a shared function value.
 */
package app.menu

class TimeMillisSupplier : () -> Long {
    override fun invoke() = System.currentTimeMillis()

    companion object {
        val timeMillis: () -> Long = TimeMillisSupplier()
    }
}
