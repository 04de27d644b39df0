package app.ui

import android.os.Handler
import android.os.Looper

class SetupStepHandler(
  val owner: SetupScreen,
  val kind: Int,
) : (Any?) -> Any {
  override fun invoke(p1: Any?): Any {
    when (kind) {
      0 -> {
        val owner = this.owner
        // Reading the host fails when it has not been set yet.
        owner.host
        // Posted to the main looper so the task runs on the UI thread.
        Handler(Looper.getMainLooper()).post(PostCheckRunnable(owner, 0))
      }
      1 -> {
        owner.address = p1 as String
      }
      2 -> {
        // "overlay" and "notifications" both open the permissions step; an unknown key returns
        // false and leaves the step unchanged.
        val step = when (p1 as String) {
          "overlay", "notifications" -> SetupStep.PERMISSIONS
          "odoo" -> SetupStep.CONNECT
          "role" -> SetupStep.ROLE
          "assistant" -> SetupStep.METHOD
          else -> return false
        }
        owner.m.update(LambdaDispatcher(2, step))
        owner.refresh(true, true)
        return true
      }
      else -> {
        val label = p1 as String
        // The picked type's label is what the role row shows.
        owner.role = label
        owner.refresh(false, true)
      }
    }
    return Unit
  }
}
