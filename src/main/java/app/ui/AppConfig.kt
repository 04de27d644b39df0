package app.ui

import app.calls.SimSupport
import java.util.function.Supplier

/**
 * Entry points other modules may register for the home screen, null until registered, and the
 * grants the call cards need.
 */
object AppConfig {
    /** Builds the plan page. */
    @Volatile @JvmField var planPage: (() -> Any?)? = null

    /** Supplies today's TodaySummary. */
    @Volatile @JvmField var todaySummary: Supplier<*>? = null

    val requiredPermissions: Array<String> get() = SimSupport.callPermissions
}
