/*
 * Runs one of twenty-nine small actions, chosen by the integer kind, on a receiver and a payload
 * whose types depend on that kind. Some kinds do slow work, such as text recognition, share
 * parsing or health checks, and then post a new instance of this class with the next kind (8 to 9,
 * 22 to 23) or another runnable to a handler, so the result is applied in a second step. Other
 * kinds apply a result to a screen: they scroll to a view, fill in a form, show a message or
 * finish an activity. The constructors and call sites decide which object goes in receiver and
 * which in payload; run() casts both without checks.
 */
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
import android.widget.ScrollView
import app.media.ModeItems as AttachUpdate
import app.media.PendingAttachment as AttachedFile
import app.media.AttachmentValidator as FileChecker
import com.synoria.capture.service.OverlayService
import frames.FrameRequest
import app.overlay.CaptureJob
import app.overlay.Config
import app.overlay.ImageListener
import android.view.View as PopupView
import settings.SettingsEditor
import status.ButtonState
import app.form.AppSettings as Settings
import app.util.CanonicalFormatter as Fingerprint
import app.util.DesignSettings as Palette
import common.DraftFlags
import common.PendingTarget
import outbox.DraftData as Draft
import forms.LineBinder
import forms.LineForm
import forms.RecordForm
import lines.LineFields
import app.capture.model.CaptureMode2 as EditState
import app.ui.DisplayMode
import app.dispatch.FormController
import panel.FormTask
import panel.HostAction
import app.ui.HostCallback
import panel.OptionsBlock
import panel.RecordModel
import parsing.LoadTask
import records.LineRow
import records.RecordValues
import registry.SchemaRegistry
import settings.ExtraFields
import java.time.LocalDate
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
     * Builds kind 6: the controller becomes the receiver and the layout to scroll to becomes the
     * payload.
     */
    constructor(content: LinearLayout, controller: CaptureController) : this(controller, 6, content)

    /**
     * Builds kind 14: the account email becomes the receiver and the callback becomes the payload;
     * owner is not stored.
     */
    internal constructor(owner: AttachController, accountEmail: String, callback: AttachCallback) : this(accountEmail, 14, callback)

    /**
     * Each branch casts receiver and payload to the types that kind expects, so a mismatch fails
     * with ClassCastException when run() is called, not when the instance is built.
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any kind above 28 falls into the final else branch, which handles a sign-in result.
        when (kind) {
            0 -> (receiver as NoteComposer).fillRecordChecks(payload as LinearLayout)
            1 -> {
                // The payload action runs first, and a() is called on the receiver in finally, so
                // it runs even when the action throws.
                val (lock, action) = receiver as androidx.appcompat.app.e0_2 to payload as Runnable
                try {
                    action.run()
                } finally {
                    lock.a()
                }
            }
            2 -> {
                // receiver holds a finished Result, and the callback gets a success flag and a
                // message in both outcomes.
                val (outcome, cb) = receiver as Result<HandoverResult> to payload as HandoverCallback
                val error = outcome.exceptionOrNull()
                if (error == null) {
                    // On success getOrThrow cannot throw, because exceptionOrNull was checked to
                    // be null just above.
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
                // The long-press path runs only while the bubble has not been released, so a
                // delayed post that arrives after release does nothing.
                if (!bubble.released) {
                    // Setting the shared flag lets whoever created the BooleanRef see that the
                    // long press fired.
                    longPressed.element = true
                    bubble.bubbleView.performHapticFeedback(0)
                    bubble.onLongPress()
                }
            }
            4 -> OverlayService.updateButtonActive(receiver as OverlayService, payload as ButtonState)
            5 -> {
                // receiver is the capture config and payload is the request that must be completed
                // with a frame or a failure.
                val (self, cont) = receiver as Config to payload as FrameRequest

                val reader = self.reader
                val handler = self.handler
                val display = self.display

                // Without a reader or a display no frame can arrive, so the request is handed to
                // ViewFactory2 kind 7 on the main handler and the branch stops.
                if (reader == null || display == null) {
                    self.mainHandler.post(ViewFactory2(7, cont))
                    return
                }
                // Drop frames already queued, then listen for the next one.
                while (true) {
                    // Each image still queued is closed, and the loop ends when acquireLatestImage
                    // returns null.
                    val stale = reader.acquireLatestImage() ?: break
                    stale.close()
                }

                // settled is shared by the CaptureJob created here, which both the image listener
                // and the delayed task below receive.
                val settled = Ref.BooleanRef()
                val target = CaptureJob(settled, display, self, cont, 0)
                // The listener is set before the surface is attached to the display, so the first
                // frame after the drain has a listener ready for it.
                reader.setOnImageAvailableListener(ImageListener(target), handler)
                display.setSurface(reader.surface)
                // 2,500 ms later ViewFactory2 kind 8 runs with the same CaptureJob, whether or not
                // a frame has arrived.
                handler.postDelayed(ViewFactory2(8, target), 2_500L)
            }
            6 -> {
                val (b, dec) = payload as LinearLayout to receiver as CaptureController
                // top adds each view's top offset while walking up from the target to the form
                // content, giving the target's y inside that content.
                var top = 0
                var v: View = b
                // The walk also stops at a parent that is not a View, so a target outside content
                // gets its offset summed up to the root.
                while (v !== dec.content as LinearLayout && v.parent is View) {
                    top += v.top
                    v = v.parent as View
                }
                val revealRow = dec.scroller as ScrollView
                val context = dec.context as Context
                // 12 dp is turned into pixels; at a density of 2.0 this gives 24 px.
                val offset = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12f, context.resources.displayMetrics
                ).toInt()
                // Example: a target 40 px down inside a row at 300 px gives top 340, so the scroll
                // goes to 340 - 24 = 316; a negative result is clamped to 0.
                revealRow.smoothScrollTo(0, (top - offset).coerceAtLeast(0))
            }
            7 -> {
                val f = receiver as FieldRecordQuery
                val c = payload as String
                // The earlier search job is cancelled before a new one starts, so this path keeps
                // at most one search running for the provider.
                val old = f.noteProvider as Job?
                old?.cancel()
                // The new job is stored in noteProvider, so the next call of kind 7 can cancel it.
                f.noteProvider = (f.scope as CoroutineScope).launch(block = UserSearchTask(f, c, null, 5))
            }
            8 -> {
                val (self, uri) = receiver as NumberEntryActivity to payload as Uri
                val def: List<String> = emptyList()
                // Any failure while reading, decoding or recognising the picture ends as an empty
                // line list, not an exception.
                val lines = runCatching {
                    // When the stream cannot be opened or the decoder returns null, the elvis
                    // returns the empty list at once.
                    val bmp = self.contentResolver.openInputStream(uri)?.use {
                        BitmapFactory.decodeStream(it)
                    } ?: return@runCatching def
                    try {
                        // runBlocking waits on the current thread until the recognition task
                        // returns its lines.
                        runBlocking(block = TextRecognitionTask(bmp, null, 0)) as List<String>
                    } finally {
                        // The bitmap is recycled in finally, after recognition ends or fails.
                        bmp.recycle()
                    }
                }.getOrElse { def }
                // Recognised lines are joined with newlines and passed to the phone extractor,
                // whose first number is preferred.
                val numbers = PhoneExtractor.extractPhones(lines.joinToString("\n"))
                // The regex is only a fallback: an optional plus, a digit, 6 to 18 digits, spaces,
                // parentheses, dots or dashes, then a digit, so 8 to 21 characters; for example
                // "+1 555 0100" matches.
                val best = numbers.firstOrNull()
                    ?: Regex("\\+?\\d[\\d\\s().-]{6,18}\\d").find(lines.joinToString("\n"))
                        ?.value?.trim()
                // The result, or null, goes back to the UI thread as kind 9, which updates the
                // field.
                self.runOnUiThread(DispatchRunnable(best, 9, self))
            }
            9 -> {
                val (number, self) = receiver as String? to payload as NumberEntryActivity
                // null or blank means neither the extractor nor the regex found anything.
                if (number.isNullOrBlank()) {
                    Toast.makeText(self, "No number found in that picture", Toast.LENGTH_SHORT).show()
                } else {
                    self.field.setText(number)
                    // Putting the selection at the number's length places the cursor after the
                    // inserted text.
                    self.field.setSelection(number.length)
                }
            }
            10 -> {
                val d = receiver as FormWidget
                val card = payload as FloatingCard
                // The card is removed only from messageContainer; a card already gone from it is
                // left as it is.
                d.messageContainer.removeView(card)
            }
            11 -> {
                val dispatch = receiver as OdooLoginActivity
                val result = payload as LoginProbe
                // The probe result is stored first, so the database buttons and later steps can
                // read it from the activity.
                dispatch.loginRequest = result
                val candidates = result.dbChoices
                // With no database choices the login page loads straight away and no choice is
                // shown.
                if (candidates.isEmpty()) {
                    dispatch.web.loadUrl(result.loginUrl)
                } else {
                    val pad8 = 8
                    dispatch.errorText.text =
                        "This Odoo server has several databases. Which one is yours?"
                    dispatch.errorButtons.removeAllViews()
                    // Each database name gets a clickable row; ClickAction kind 16 holds the
                    // activity, the probe result and that name.
                    for (db in candidates as List<String>) {
                        val button = ViewFactory.createClickableText(dispatch, db, false, ClickAction(dispatch, result, db, 16))
                        ViewFactory.setMargins(button, dispatch, top = pad8)
                        dispatch.errorButtons.addView(button)
                    }
                    // A Cancel row is added after the database rows, so it always comes last.
                    val cancel = ViewFactory.createClickableText(dispatch, "Cancel", false, LoginActions(dispatch, 0)::call)
                    ViewFactory.setMargins(cancel, dispatch, top = pad8)
                    dispatch.errorButtons.addView(cancel)
                    // The error box is reused to show the choice, and the progress view is hidden
                    // while the user picks.
                    dispatch.errorBox.visibility = View.VISIBLE
                    dispatch.progress.visibility = View.GONE
                }
            }
            12 -> {
                val (activity, session) = receiver as OdooLoginActivity to payload as LoginSession
                val summary = session.describe()
                // delivered guards the result, so a second session report for the same activity
                // neither sets the result again nor calls finish again.
                if (!activity.delivered) {
                    activity.delivered = true
                    // The session summary goes back to the caller under the "summary" extra with
                    // RESULT_OK.
                    activity.setResult(Activity.RESULT_OK, Intent().putExtra(
                        "summary", summary
                    ))
                    activity.finish()
                }
            }
            13 -> {
                val (setupScreen, payloadData) = receiver as SetupScreen to payload as SetupStep
                // Refreshing happens only while the screen body is attached and the step this post
                // was made for is still the current one; any other post is dropped.
                if (setupScreen.body.isAttachedToWindow && setupScreen.m.state.current === payloadData) {
                    setupScreen.refresh(false, true)
                }
            }
            14 -> {
                val (accountEmail, onResult) = receiver as String to payload as AttachCallback
                // Failures in open or save are caught and dropped, so onResult is not called by
                // this code when they fail.
                runCatching { Attachments.open(accountEmail).save(onResult) }
            }
            15 -> {
                val (controller, delta) = receiver as AttachController to payload as AttachUpdate
                val host = controller.host
                val window = host.window
                // An open popup is closed before the update is applied.
                if (window.popup != null) window.closePopup()
                val files = delta.files
                // An update with no result and no files turns off closing when done.
                if (delta.result == null && (files as List<*>).isEmpty()) controller.closeWhenDone = false
                val moved = delta.result
                if (moved != null) {
                    val done = moved.done
                    host.showMessage(moved.message)
                    // A finished result closes the panel through onDone only when closeWhenDone
                    // was set, and the flag is cleared first, so onDone runs once; a finished
                    // result without the flag resumes the controller instead.
                    if (done && controller.closeWhenDone) {
                        controller.closeWhenDone = false
                        controller.onDone?.run()
                    } else if (done) {
                        controller.resume()
                    }
                    // An unfinished result also turns off closing when done.
                    if (!done) controller.closeWhenDone = false
                }
                if ((files as Collection<*>).isNotEmpty()) {
                    val skipped = ArrayList<String>()
                    // File rules come from the current settings snapshot each time files arrive.
                    val limits = Settings.snapshot().attachLimits
                    val checker = FileChecker(
                        FileRules(limits.allowedTypes, limits.maxSizeMb),
                        Attachments.isEnabled(),
                        limits.blockedExtensions.toSet()
                    )
                    var already = 0
                    var added = 0
                    for (file in files as List<*>) {
                        // Each file goes to the importer with checkFile as its check, and the
                        // outcome is counted as rejected, duplicate or added.
                        val outcome = controller.importer.add(file as AttachedFile, checker::checkFile)
                        if (!outcome.accepted) {
                            skipped.add(outcome.message)
                        } else if (outcome.duplicate) {
                            already += 1
                        } else {
                            added += 1
                        }
                    }
                    // Example: three files, one duplicate and one rejected give "1 file added. 1
                    // already there." then the rejection reason; at most two reasons are shown.
                    host.showMessage(
                        (listOf(if (added == 1) "1 file added." else "$added files added.") +
                            (if (already > 0) listOf("$already already there.") else emptyList()) +
                            skipped.take(2)).joinToString(" ")
                    )
                }
            }
            16 -> {
                val (app, r) = receiver as CaptureFormPanel to payload as PopupView
                // Removing the popup from the window manager can throw when the view is not
                // attached; runCatching drops that failure.
                runCatching { app.service.wm.removeView(r) }
            }
            17 -> {
                // created holds the widget this post was made for, to be compared with the panel's
                // current form.
                val (app, created) = receiver as CaptureFormPanel to payload as Ref.ObjectRef<FormWidget>
                val current = app.form
                val widget: FormWidget = created.element

                // When the panel has moved on to another form, nothing in this branch runs.
                if (current === widget) {
                    val cfg = app.chatInfo
                    val smart = app.smart()
                    val onChange = HostAction(app, 29)
                    val onSubmit = HostCallback(app, 0)
                    // State ordinal 0 has no controller, 1 gets a RecordForm, and 2 gets a line
                    // form only when a record model has loaded.
                    val controller: FormController? = when (widget.state.ordinal) {
                        0 -> null
                        1 -> RecordForm(widget, cfg, smart, onChange, onSubmit)
                        2 -> {
                            val model = widget.loaded?.value as RecordModel?
                            if (model != null) {
                                // The line form and its binder share one CaptureController, and
                                // binder and form point at each other, so both must be set before
                                // the form is used.
                                val actions = CaptureController(model, smart, app.resolveTitle(), onSubmit)
                                val form = LineForm()
                                form.model = model
                                form.actions = actions
                                form.smart = smart
                                form.onChange = onChange
                                form.onSubmit = onSubmit
                                val binder = LineBinder()
                                binder.form = form
                                binder.actions = form.actions as CaptureController
                                form.binder = binder
                                form
                            } else {
                                null
                            }
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                    // When no controller was made, the form area, header and notices are left
                    // unchanged.
                    if (controller != null) {
                        app.formController = controller
                        // Initial values are bound first, so a pending draft applied next
                        // overwrites them.
                        controller.bindValues(app.initialValues)
                        val pending = app.pendingDraft
                        if (pending != null) {
                            controller.applyValues((pending.value as Draft).values)
                            val options = app.options
                            val draft = pending.value as Draft
                            val capturedFields = draft.extras
                            // "fu_type" is stored as "<id>:<name>".
                            val rawType = capturedFields["fu_type"] as String?
                            val activityType = if (rawType != null) {
                                // Example: "12:Call" gives id 12 and name "Call"; "0:x" or "abc"
                                // give no type; "7" gives id 7 with an empty name.
                                val id = rawType.substringBefore(':').toIntOrNull()
                                if (id != null && id > 0) {
                                    ActivityTypeOpt(id, rawType.substringAfter(':', ""))
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                            // Each flag falls back to the default given here when the draft does
                            // not hold it.
                            val followUp = DraftFlags.read(capturedFields, "fu_on", false)
                            val summary = capturedFields["fu_summary"] as String? ?: ""
                            val dueDate = capturedFields["fu_due"] as String? ?: ""
                            val calendar = DraftFlags.read(capturedFields, "cal_on", false)
                            val googleTasks = DraftFlags.read(capturedFields, "gt_on", false)
                            val attachSource = DraftFlags.read(capturedFields, "xt_source", true)
                            val inlineImages = DraftFlags.read(capturedFields, "xt_embed", true)
                            val appendLog = DraftFlags.read(capturedFields, "xt_log", false)
                            DraftFlags.read(capturedFields, "tr_on", false)
                            // updating stays true while switches and options are set from the
                            // draft and is reset in finally, even when one of the settings throws.
                            options.updating = true
                            try {
                                options.calendarOn = calendar
                                options.calendarSwitch?.isChecked = calendar
                                // tasksTouched is set before the tasks toggle is changed.
                                options.tasksTouched = true
                                val button = OptionsBlock.findToggle(options.tasksRow.view)
                                button?.isChecked = googleTasks
                                options.saveOptions = options.saveOptions.copy(
                                    attachSource = attachSource,
                                    embedImages = inlineImages,
                                    appendLog = appendLog
                                )
                            } finally {
                                options.updating = false
                            }

                            val type = options.type
                            if (type != null) {
                                // The current type is bound again after the options change.
                                options.bind(type, options.typeState)
                            }
                            // A due date that does not parse as an ISO date becomes null rather
                            // than failing the restore.
                            val dateForm = runCatching { LocalDate.parse(dueDate) }.getOrNull()
                            options.followUp?.restore(followUp, summary, dateForm, activityType?.name)

                            val tracker = app.modeTracker
                            tracker.restored = true
                            // A restored draft still in the unlocked NOTE mode is moved to NEW
                            // with count 0; a locked mode is kept.
                            if (tracker.mode == EditState.NOTE && !tracker.locked) {
                                tracker.mode = EditState.NEW
                                tracker.count = 0
                            }

                            // Clearing pendingDraft makes the draft apply only once.
                            app.pendingDraft = null
                        }

                        if (widget.state == DisplayMode.FIXED) {
                            val snapshot = Settings.snapshot()
                            val typeKey = app.chatInfo.id
                            // Saved defaults are looked up by the id before '#', remote defaults
                            // by the full id.
                            val saved = snapshot.savedDefaults(typeKey.substringBefore('#'))
                            val typeId = app.chatInfo.id
                            val remote = runCatching {
                                SchemaRegistry.cache?.defaults(typeId)?.mapValues { it.value.value }
                            }.getOrNull()
                            // In the merge, a remote default wins when both maps hold the same
                            // key.
                            val merged = saved + (remote ?: emptyMap())
                            val additionalFields = ExtraFields.resolve(app.chatInfo.fields)
                            // The default-filling task starts only when there is a default to
                            // apply or an extra field is required.
                            if (merged.isNotEmpty() || additionalFields.any { possible -> possible.required }) {
                                app.scope.launch(block = FormTask(app, controller, additionalFields, merged, null, 7))
                            }

                            val prefillKey = app.chatInfo.prefillKey
                            if (prefillKey != null) {
                                // An earlier prefill job is cancelled before the next one starts,
                                // so only one prefill runs at a time.
                                app.prefillJob?.cancel()
                                app.prefillJob = app.scope.launch(block = LoadTask(app, widget, prefillKey, null, 18))
                            }
                        }

                        // Tell the user about one2many lines this app does not edit.
                        val formType = app.chatInfo
                        val record = widget.getRecord()
                        val linesNote: String? =
                            if (formType.id.substringBefore('#').startsWith("g:") && record != null) {
                                val names = ArrayList<String>()
                                val schema = record.schema
                                for ((key, field) in schema.fields) {
                                    // Only one2many fields not on the ignored list are checked.
                                    if (field.type == "one2many" && !LineFields.ignored.contains(key)) {
                                        val rows = (record.data.lines as LinkedHashMap<*, *>)[key] as List<LineRow>?
                                        if (rows.isNullOrEmpty()) continue
                                        for (row in rows) {
                                            // A field is named once, at its first row whose values
                                            // differ from the schema defaults; rows that match all
                                            // defaults do not count.
                                            if (!RecordValues.matches(row.values, schema.defaults())) {
                                                var label: String? = null
                                                // The label is the first non-blank display name
                                                // among all rows of that field, not only the
                                                // differing row, and the field label when there is
                                                // none.
                                                for (other in rows) {
                                                    val name = other.displayName
                                                    if (name != null && !name.isBlank()) {
                                                        label = name
                                                        break
                                                    }
                                                }
                                                names.add(label ?: field.label)
                                                break
                                            }
                                        }
                                    }
                                }
                                // Names are deduplicated and cut to four before they are cached
                                // and described.
                                val shown = names.distinct().take(4)
                                val cache = SchemaRegistry.cache
                                if (cache != null) {
                                    // The cache entry is written even when the list is empty,
                                    // replacing any earlier summary for that id.
                                    cache.lineSummaries[formType.id.substringBefore('#')] = shown
                                }
                                if (shown.isNotEmpty()) {
                                    "This form also has " + LineFields.describe(shown) +
                                        ". This app does not edit lines: the record is saved with its details and your captured text, and you add the lines in Odoo (a button opens it after saving)."
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                        if (linesNote != null) {
                            app.showNotice("lines", linesNote, Palette.getThemeColors().info)
                        }

                        // The form area is rebuilt from scratch with a new section for the
                        // controller's fields, and an empty filter shows every field.
                        app.views.formContainer.removeAllViews()
                        val section = RecordForm(app.themedContext, controller.fields())
                        app.section = section
                        app.views.formContainer.addView(section.root as LinearLayout)
                        section.applyFilter("")
                        app.refreshHeader()
                        app.refreshActions()
                        val followUps = app.followUps
                        val state = followUps.host.state()
                        var target = PendingTarget.target
                        // A pending target older than 600,000 ms, ten minutes, is ignored.
                        if (target == null || System.currentTimeMillis() - PendingTarget.savedAt > 600000L) {
                            target = null
                        }
                        // The target is applied as the "_target" value only when the follow-up
                        // state is a note, and it is cleared once applied.
                        if (target != null && state.kind == "note") {
                            val host = followUps.host
                            val values = mapOf("_target" to target)
                            host.app.formController?.applyValues(values)
                            PendingTarget.target = null
                        }
                        // render and sync both take the state read above, from before the target
                        // was applied.
                        followUps.render(state)
                        followUps.sync(state)
                        if (app.chatInfo.related.isNotEmpty()) {
                            // The related panel is filled only when the form type lists related
                            // records.
                            app.relatedPanel?.show(controller.relatedRecords())
                        }
                        app.saveMode = controller.saveMode()
                        // The signature is recomputed from the plan state after the form is built.
                        app.currentType.signature = Fingerprint.canonicalize(app.planState)
                        app.showNotice("fallback", null)
                    }
                }
            }
            18 -> {
                val app = receiver as CaptureFormPanel
                val r = payload as String
                // The query runs only while the panel is active, so a post that arrives after it
                // closes is dropped.
                if (app.active) {
                    app.runQuery(r)
                }
            }
            19 -> {
                val (current, panel) = receiver as View to payload as ActivityPanel

                var top = 0
                var v: View = current
                // As in kind 6, offsets are summed up to the scroll view's first child; here the
                // margin is 80 dp, so a view at 500 px at density 2.0 scrolls to 340.
                while (v !== panel.scrollView.getChildAt(0) && v.parent is View) {
                    top += v.top
                    v = v.parent as View
                }
                val offset = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 80f, panel.context.resources.displayMetrics
                ).toInt()
                panel.scrollView.smoothScrollTo(0, (top - offset).coerceAtLeast(0))
            }
            20 -> {
                val (activityPanel, result) = receiver as ActivityPanel to payload as Ref.IntRef
                val offset = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12f, activityPanel.context.resources.displayMetrics
                ).toInt()
                // The target y is computed before posting; 12 dp is subtracted and the result
                // clamped at 0.
                activityPanel.scrollView.smoothScrollTo(0, (result.element - offset).coerceAtLeast(0))
            }
            21 -> {
                val (view, content) = receiver as CheckmarkView to payload as FrameLayout
                // The view is removed from content only after the exit animation ends.
                Animations.animate(view, AnimationType.BANNER_OUT, onEnd = { content.removeView(view) })
            }
            22 -> {
                val (shareReceiverActivity, intent) = receiver as ShareReceiverActivity to payload as Intent

                // A parse failure becomes null, which the next step reports as unreadable.
                val shared = runCatching { ShareParser.parse(shareReceiverActivity, intent) }
                    .getOrNull()
                var share: SharedContent? = null
                if (shared != null) {
                    // A non-blank "oqc_source_label" extra replaces the parsed source label in a
                    // copy; a blank one is ignored.
                    val instanceCfg = intent.getStringExtra("oqc_source_label")
                        ?.takeUnless { it.isBlank() }
                    share = if (instanceCfg != null) shared.copy(sourceLabel = instanceCfg) else shared
                }
                // The parsed share, or null, is handed to the UI thread as kind 23.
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
            24 -> (receiver as SettingsEditor).update(payload as String)
            // Both the service and the job parameters go to the static job worker.
            25 -> OutboxJobService.runJobWork(receiver as OutboxJobService, payload as JobParameters)
            26 -> Toast.makeText(receiver as Context, payload as String, Toast.LENGTH_LONG).show()
            27 -> {
                val (context, fragment) = receiver as Context to payload as HealthCheckFragment
                val services = AppServices()
                services.context = context
                // store, session and client are lazy, so each is created only when a check first
                // reads it.
                services.store = lazy(CheckLoader(services, 0))
                services.session = lazy(CheckLoader(services, 1))
                services.client = lazy(LazyInit(19))

                // When runAll throws, the result is a single APP row at FAIL level naming the
                // exception class.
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
                // The rows are shown through the fragment's handler by UiUpdate kind 16.
                fragment.handler.post(UiUpdate(fragment, services, rows, 16))
            }
            28 -> {
                val (fragment, result) = receiver as HealthCheckFragment to payload as Result<CompanyList>
                val status = fragment.status()
                // Success shows the number of companies found; failure shows the described error
                // message.
                status.show(result.fold(
                    onSuccess = { companies ->
                        "Companies: " + companies.companies.size + " found."
                    },
                    onFailure = {
                        "Could not read the companies. " + OdooErrors.describe(it).message
                    },
                ))
                // companyJob is cleared before a pending refresh is started.
                fragment.companyJob = null
                if (fragment.refreshPending) fragment.refresh()
            }
            else -> {
                // Every kind outside 0 to 28 comes here with a sign-in result and the consent
                // activity.
                val (failureKind, tasksConsentActivity) = receiver as FailureKind to payload as TasksConsentActivity

                when (failureKind) {
                    is ConnectedAccount -> tasksConsentActivity.finishWith(true, null)
                    is SignInFailure -> {
                        // A failure without account details gets an error built from its message,
                        // with the other two fields empty.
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
