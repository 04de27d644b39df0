package app.calls

import android.app.Activity
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import attach.AttachCallback
import attach.Attachments
import app.feedback.CheckmarkView
import com.synoria.capture.data.OutboxJobService
import com.synoria.capture.google.TasksConsentActivity
import com.synoria.capture.ui.NumberEntryActivity
import com.synoria.capture.ui.OdooLoginActivity
import com.synoria.capture.ui.ShareReceiverActivity
import app.handover.HandoverViews as Handover
import app.handover.HandoverCallback
import app.handover.HandoverResult
import kotlinx.coroutines.runBlocking
import app.capture.model.LoginRequest as LoginProbe
import app.capture.model.ConnectionReport as LoginSession
import app.overlay.FloatingBubble
import app.ui.QuickCaptureSheet as ActivityPanel
import app.ui.FormWidget
import app.ui.LoginActions
import app.ui.SetupScreen
import app.ui.SetupStep
import app.ui.TextRecognitionTask
import app.util.ViewFactory
import app.address.PhoneExtractor
import app.attachment.SharedContent
import app.tasks2.ConnectedAccount
import app.tasks2.ConsentPending
import app.tasks2.SignInResult as FailureKind
import app.tasks2.SignInError
import app.tasks2.SignInFailure
import app.ui3.AnimationType
import app.ui3.Animations
import app.ui3.AlertBanner as FloatingCard
import kotlin.jvm.internal.Ref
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
import app.rules.CaptureActions as FieldRecordQuery
import kotlinx.coroutines.launch
import app.ui.AttachController
import app.ui.CaptureFormPanel
import app.company.CompanyProfile as CompanyList

/** Runs one of several small UI and background actions, chosen by [kind]. */
class DispatchRunnable(
    val receiver: Any?,
    val kind: Int,
    val payload: Any?
) : Runnable {

    /**
     * owner is not stored. Kind 14 only needs the account email and the callback.
     */
    internal constructor(owner: AttachController, accountEmail: String, callback: AttachCallback) : this(accountEmail, 14, callback)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // The kind picks both the branch and the types that receiver and payload are cast to. A
        // pairing that doesn't match the branch fails with ClassCastException inside run().
        when (kind) {
            0 -> (receiver as NoteComposer).fillRecordChecks(payload as LinearLayout)
            2 -> {
                val (outcome, cb) = receiver as Result<HandoverResult> to payload as HandoverCallback
                val error = outcome.exceptionOrNull()
                if (error == null) {
                    cb.invoke(true, outcome.getOrThrow().message)
                } else {
                    cb.invoke(
                        false,
                        "Could not hand over: " + Handover.errorMessage(error) + " Nothing else was changed."
                    )
                }
            }
            3 -> {
                val (bubble, longPressed) = receiver as FloatingBubble to payload as Ref.BooleanRef
                // A release that came first wins: once the bubble is released, the long press is
                // ignored and the shared flag stays false.
                if (!bubble.released) {
                    longPressed.element = true
                    // 0 is HapticFeedbackConstants.LONG_PRESS.
                    bubble.bubbleView.performHapticFeedback(0)
                    bubble.onLongPress()
                }
            }
            7 -> {
                val f = receiver as FieldRecordQuery
                val c = payload as String
                val old = f.noteProvider as Job?
                old?.cancel()
                f.noteProvider = (f.scope as CoroutineScope).launch(block = UserSearchTask(f, c, null, 5))
            }
            8 -> {
                val (self, uri) = receiver as NumberEntryActivity to payload as Uri
                val def: List<String> = emptyList()
                val lines = runCatching {
                    // Both a null stream and a bitmap that won't decode fall through to the empty
                    // list.
                    val bmp = self.contentResolver.openInputStream(uri)?.use {
                        BitmapFactory.decodeStream(it)
                    } ?: return@runCatching def
                    try {
                        runBlocking(block = TextRecognitionTask(bmp, null, 0)) as List<String>
                    } finally {
                        // The bitmap is recycled even if recognition throws.
                        bmp.recycle()
                    }
                }.getOrElse { def }
                val numbers = PhoneExtractor.extractPhones(lines.joinToString("\n"))
                // If the finder finds nothing, a looser pattern is tried: an optional "+", then 8
                // to 20 characters that start and end with a digit, with spaces, brackets, dots or
                // dashes between. "+1 (555) 123-4567" matches.
                val best = numbers.firstOrNull()
                    ?: Regex("\\+?\\d[\\d\\s().-]{6,18}\\d").find(lines.joinToString("\n"))
                        ?.value?.trim()
                // The result goes back to the UI thread, where kind 9 fills the field.
                self.runOnUiThread(DispatchRunnable(best, 9, self))
            }
            9 -> {
                val (number, self) = receiver as String? to payload as NumberEntryActivity
                if (number.isNullOrBlank()) {
                    Toast.makeText(self, "No number found in that picture", Toast.LENGTH_SHORT).show()
                } else {
                    self.field.setText(number)
                    // This puts the caret after the inserted number.
                    self.field.setSelection(number.length)
                }
            }
            10 -> {
                val d = receiver as FormWidget
                val card = payload as FloatingCard
                d.messageContainer.removeView(card)
            }
            11 -> {
                val dispatch = receiver as OdooLoginActivity
                val result = payload as LoginProbe
                // The probe is stored before the buttons are built, so a database choice can use
                // it later.
                dispatch.loginRequest = result
                val candidates = result.dbChoices
                // With no database list, the login page opens directly.
                if (candidates.isEmpty()) {
                    dispatch.web.loadUrl(result.loginUrl)
                } else {
                    val pad8 = 8
                    dispatch.errorText.text =
                        "This Odoo server has several databases. Which one is yours?"
                    // Old buttons are cleared so a second probe doesn't stack its choices onto the
                    // first.
                    dispatch.errorButtons.removeAllViews()
                    for (db in candidates as List<String>) {
                        val button = ViewFactory.createClickableText(dispatch, db, false, ClickAction(dispatch, result, db, 16))
                        ViewFactory.setMargins(button, dispatch, top = pad8)
                        dispatch.errorButtons.addView(button)
                    }
                    val cancel = ViewFactory.createClickableText(dispatch, "Cancel", false, LoginActions(dispatch, 0)::call)
                    ViewFactory.setMargins(cancel, dispatch, top = pad8)
                    dispatch.errorButtons.addView(cancel)
                    dispatch.errorBox.visibility = View.VISIBLE
                    dispatch.progress.visibility = View.GONE
                }
            }
            12 -> {
                val (activity, session) = receiver as OdooLoginActivity to payload as LoginSession
                val summary = session.describe()
                // This guard sets the result and finishes the activity only once, even if several
                // sessions arrive.
                if (!activity.delivered) {
                    activity.delivered = true
                    activity.setResult(Activity.RESULT_OK, Intent().putExtra(
                        "summary", summary
                    ))
                    activity.finish()
                }
            }
            13 -> {
                val (setupScreen, payloadData) = receiver as SetupScreen to payload as SetupStep
                // A refresh is skipped when the view is detached or the setup has moved past this
                // step since it was posted.
                if (setupScreen.body.isAttachedToWindow && setupScreen.m.state.current === payloadData) {
                    setupScreen.refresh(false, true)
                }
            }
            14 -> {
                val (accountEmail, onResult) = receiver as String to payload as AttachCallback
                // Errors are swallowed. If open throws, onResult is never called by this path.
                runCatching { Attachments.open(accountEmail).save(onResult) }
            }
            18 -> {
                val app = receiver as CaptureFormPanel
                val r = payload as String
                // Queries posted after the host became inactive are dropped.
                if (app.active) {
                    app.runQuery(r)
                }
            }
            19 -> {
                val (current, panel) = receiver as View to payload as ActivityPanel

                var top = 0
                var v: View = current
                while (v !== panel.scrollView.getChildAt(0) && v.parent is View) {
                    top += v.top
                    v = v.parent as View
                }
                val offset = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 80f, panel.context.resources.displayMetrics
                ).toInt()
                // 80 dp of headroom above the row, clamped at 0.
                panel.scrollView.smoothScrollTo(0, (top - offset).coerceAtLeast(0))
            }
            20 -> {
                val (activityPanel, result) = receiver as ActivityPanel to payload as Ref.IntRef
                val offset = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12f, activityPanel.context.resources.displayMetrics
                ).toInt()
                // 12 dp of headroom above the given offset, clamped at 0.
                activityPanel.scrollView.smoothScrollTo(0, (result.element - offset).coerceAtLeast(0))
            }
            21 -> {
                val (view, content) = receiver as CheckmarkView to payload as FrameLayout
                // The view is removed from content only after the exit animation ends.
                Animations.animate(view, AnimationType.BANNER_OUT, onEnd = { content.removeView(view) })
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
            23 -> {
                val (activity, shared) = receiver as ShareReceiverActivity to payload as SharedContent?

                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (shared == null) {
                        activity.showError("Could not read what was shared.")
                        activity.finish()
                    } else {
                        activity.captureShared(shared, null, null)
                    }
                }
            }
            25 -> OutboxJobService.runJobWork(receiver as OutboxJobService, payload as JobParameters)
            26 -> Toast.makeText(receiver as Context, payload as String, Toast.LENGTH_LONG).show()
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
            28 -> {
                val (fragment, result) = receiver as HealthCheckFragment to payload as Result<CompanyList>
                val status = fragment.status()
                status.show(result.fold(
                    onSuccess = { companies ->
                        "Companies: " + companies.companies.size + " found."
                    },
                    onFailure = {
                        "Could not read the companies. " + OdooErrors.describe(it).message
                    },
                ))
                // The job is cleared first, so a refresh requested while it ran can start a new
                // one.
                fragment.companyJob = null
                if (fragment.refreshPending) fragment.refresh()
            }
            else -> {
                // Every kind not listed above lands here, and these casts fail unless the pairing
                // is a FailureKind and an activity.
                val (failureKind, tasksConsentActivity) = receiver as FailureKind to payload as TasksConsentActivity

                when (failureKind) {
                    is ConnectedAccount -> tasksConsentActivity.finishWith(true, null)
                    is SignInFailure -> {
                        // Without details, the failure message alone is used, with empty extra
                        // text.
                        val details = failureKind.account ?: SignInError(failureKind.message, "", "")
                        tasksConsentActivity.finishWith(false, details)
                    }
                    is ConsentPending -> tasksConsentActivity.finishWith(
                        false,
                        SignInError("Google needs one more confirmation.", "", "Tap Connect Google again.")
                    )
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }
}
