package com.synoria.capture.ui.actions

import app.capture.actions.ActionHelper
import app.capture.actions.ActionItemFactory
import app.capture.actions.ActionSheetCloseTask
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.FrameLayout
import app.calls.TaskRunnable
import app.util.AppContextHolder
import app.capture.model.AccessResult
import app.ui3.PanelDismisser
import app.ui3.ThemedViews
import app.text2.StringUtils
import app.ui.LambdaDispatcher
import app.util.DesignSettings
import app.util.ResultDialogFactory

/**
 * Transparent activity hosting the action sheet for the selected text.
 */
class ActionSheetActivity : Activity() {

    @JvmField
    var sheet: PanelDismisser? = null

    var text: String = ""
    var source: String = "Selected text"

    /**
     * Called from onCreate with res null, which marks the dialog as live. The worker can later
     * supply a result for the same host and theme.
     */
    fun showSheet(
        host: FrameLayout,
        ctx: ContextThemeWrapper,
        res: AccessResult?,
    ) {
        val actions = ActionHelper.toActionItems(ActionItemFactory.buildActionState(applicationContext, text, res))
        // The dialog and the outer sheet each get their own ActionSheetCloseTask, with codes 0 and
        // 1, so the two dismiss paths can be told apart.
        val dialog = ResultDialogFactory.buildResultDialog(
            ctx = ctx,
            actions = actions,
            selection = text,
            onPick = { LambdaDispatcher(20, this).invoke(it) },
            onDismiss = { ActionSheetCloseTask(this, 0).invoke() },
            loading = res == null,
        )
        sheet = ThemedViews.showBottomSheet(
            host = host,
            content = dialog,
            heightFraction = 0.86f,
            onDismiss = { ActionSheetCloseTask(this, 1).invoke() },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialised before the sheet is built or the worker starts.
        AppContextHolder.context = AppContextHolder.context ?: applicationContext

        // Without a "text" extra the selected text of PROCESS_TEXT is used, else an empty string.
        // The value is trimmed and then truncated to 4000 so the sheet and worker get a bounded string.
        text = StringUtils.truncate(4000, StringUtils.trim(intent.getStringExtra("text")
            ?: intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString() ?: "").toString())
        source = intent.getStringExtra("source") ?: "Selected text"

        val ctx = DesignSettings.wrapWithTheme(this)

        val host = FrameLayout(ctx).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        // The host fills the window and stays transparent, so only the bottom sheet is visible.
        setContentView(host, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Immediate local result/actions.
        showSheet(host, ctx, null)

        // Follow-up work for the same host and theme runs on a worker thread.
        Thread(TaskRunnable(this, host, ctx, 15)).start()
    }

    override fun onDestroy() {
        // Drops the sheet reference so it is not held past the activity.
        sheet = null
        super.onDestroy()
    }

    companion object {
        const val MODE_NONE = 0
    }
}
