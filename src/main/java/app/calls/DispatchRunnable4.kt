package app.calls

import android.content.Intent
import com.synoria.capture.ui.ShareReceiverActivity
import common.HealthChecks
import app.health2.HealthCheckFragment
import app.dispatch.AppServices
import app.health.CheckCategory
import app.health.CheckLevel
import health.CheckLoader
import app.health.HealthRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import app.capture.model.OdooErrors
import share.ShareParser
import app.attachment.SharedContent
import app.rules.CaptureActions as FieldRecordQuery
import android.content.Context
import kotlinx.coroutines.launch
import app.ui.CaptureFormPanel

/**
 * The kinds of [DispatchRunnable] that wait on other parts' names, moved here unchanged so
 * DispatchRunnable compiles without them: 7 (the user search), 18 (the capture panel's query),
 * 22 (A-start ShareReceiverActivity's share parse) and 27 (the health check) have callers; the
 * others, 28 among them (its poster, AssistResultHandler 0, is built by no one), stand in
 * DispatchRunnable5.
 */
class DispatchRunnable4(
    val receiver: Any?,
    val kind: Int,
    val payload: Any?
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            7 -> {
                val f = receiver as FieldRecordQuery
                val c = payload as String
                val old = f.noteProvider as Job?
                old?.cancel()
                f.noteProvider = (f.scope as CoroutineScope).launch(block = UserSearchTask(f, c, null, 5))
            }
            18 -> {
                val app = receiver as CaptureFormPanel
                val r = payload as String
                // Queries posted after the host became inactive are dropped.
                if (app.active) {
                    app.runQuery(r)
                }
            }
            22 -> {
                val (shareReceiverActivity, intent) = receiver as ShareReceiverActivity to payload as Intent

                // A share that can't be parsed becomes null, which the UI step reports as an
                // error.
                val shared = runCatching { ShareParser.parse(shareReceiverActivity, intent) }
                    .getOrNull()
                var share: SharedContent? = null
                if (shared != null) {
                    val instanceCfg = intent.getStringExtra("oqc_source_label")
                        ?.takeUnless { it.isBlank() }
                    // A blank source label is ignored, and the parsed one is kept.
                    share = if (instanceCfg != null) shared.copy(sourceLabel = instanceCfg) else shared
                }
                // The result is handed to the UI thread as kind 23.
                shareReceiverActivity.runOnUiThread(DispatchRunnable(shareReceiverActivity, 23, share))
            }
            27 -> {
                val (context, fragment) = receiver as Context to payload as HealthCheckFragment
                val services = AppServices()
                services.context = context
                // These are lazy, so each is built only when a check first uses it.
                services.store = lazy(CheckLoader(services, 0))
                services.session = lazy(CheckLoader(services, 1))
                services.client = lazy(LazyInit(19))

                // If the run throws, its result is a single FAIL row naming the exception class.
                val rows = runCatching { HealthChecks.runAll(services) }
                    .getOrElse { error ->
                        listOf(
                            HealthRow(
                                CheckCategory.APP,
                                CheckLevel.FAIL,
                                "The check itself failed: " + error.javaClass.simpleName
                            )
                        )
                    }
                // Rows are posted to the fragment's handler instead of being touched here.
                fragment.handler.post(UiUpdate(fragment, services, rows, 16))
            }
        }
    }
}
