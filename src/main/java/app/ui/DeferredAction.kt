/*
 * Runs one of two deferred steps, chosen by kind. Kind 0 launches a coroutine on the panel host's
 * scope with the text and value. Any other kind applies a curve, taken from a shared reference, to
 * the editor.
 */
package app.ui

import java.io.Serializable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal class DeferredAction(val target: Any, val payload: Serializable, val value: Int, val kind: Int) : () -> Unit {
	override fun invoke() {
		when (kind) {
			0 -> {
				val panel = target as PanelAction
				val text = payload as String
				val host = panel.host
				host.scope().launch(block = PanelLaunch(panel, text, value, null))
			}
			else -> {
				val editor = target as CurvePanel
				// The reference is read when the action runs, so it sees a curve assigned after
				// construction.
				val set = (payload as Ref.ObjectRef<*>).element
					?: throw UninitializedPropertyAccessException("lateinit property set has not been initialized")
				editor.applyCurve(set as MotionCurve, value)
			}
		}
	}
}
