package app.home

import android.content.Context
import android.content.Intent
import app.action.ReplyScreen
import app.media.MediaListViewModel
import app.media.PendingAttachment
import app.shortcut.SetupScreen
import app.shortcut2.DynamicShortcutData
import app.shortcut2.Workspace
import app.shortcut2.WorkspaceState
import com.synoria.capture.ui.MainActivity

/**
 * One-argument callbacks of the screens, chosen by [kind]; [target] is what the callback acts on.
 * kind 4: the reply language picked (Int) on a ReplyScreen, which redraws.
 * kind 5: holds a RecordFormScreen for its record load; it is not invoked.
 * kind 6: the set-up text typed (String) into a SetupScreen.
 * kind 7: a model picked from the quick-create menu runs the target action.
 * kind 9: runs a launcher shortcut ([DynamicShortcutData]) in MainActivity from the given Context.
 * kind 10: adds the target workspace to a WorkspaceState (a reducer).
 * kind 14: why a file ticked in the file picker may not join the capture (null if it may), by the
 * picker list's ([MediaListViewModel]) validator.
 */
class ScreenCallbacks(val kind: Int, val target: Any?) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? = when (kind) {
        4 -> {
            val screen = target as ReplyScreen
            screen.languageMode = arg as Int
            screen.renderBody()
        }
        6 -> {
            (target as SetupScreen).value = arg as String
        }
        7 -> {
            (target as () -> Any?)()
            Unit
        }
        9 -> {
            val ctx = arg as Context
            val entry = target as DynamicShortcutData
            ctx.startActivity(
                Intent(ctx, MainActivity::class.java)
                    .setAction(MainActivity.ACTION_RUN_SHORTCUT)
                    .putExtra("shortcut_id", entry.shortcutId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
        10 -> (arg as WorkspaceState).withActive(target as Workspace)
        14 -> (target as MediaListViewModel).attachmentValidator.validateFile(arg as PendingAttachment)
        else -> throw IllegalStateException("ScreenCallbacks kind $kind is not invoked")
    }
}
