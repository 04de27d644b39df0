/*
 * Wraps System.currentTimeMillis as a callable KFunction0 returning epoch milliseconds.
 */
package app.menu

import kotlin.reflect.KFunction0

object ClockReference : KFunction0<Long> by System::currentTimeMillis
