/*
 * Steps a shared counter down by step for kind 0 and up for any other kind, then hands the
 * proposed value, bounds, label parts and callback to WidgetKit.updateValue.
 */
package app.ui

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class CounterStepper(
  val counter: Ref.IntRef,
  val step: Int,
  val min: Int,
  val max: Int,
  val label: TextView,
  val prefix: String,
  val suffix: String,
  val callback: (Int) -> Unit,
  val kind: Int,
) : () -> Unit {
  override fun invoke() {
    when (kind) {
      0 -> {
        val c = counter
        // The counter is read at each call, so a value of 5 with step 2 proposes 3 in this branch
        // and 7 in the other one.
        val before = c.element
        WidgetKit.updateValue(counter, min, max, label, prefix, suffix, callback, before - step)
      }
      else -> {
        val c = counter
        val before = c.element
        WidgetKit.updateValue(counter, min, max, label, prefix, suffix, callback, before + step)
      }
    }
  }
}
