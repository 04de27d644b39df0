package app.calls

import companies.CompanyList
import app.health2.HealthCheckFragment
import app.capture.model.OdooErrors

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import attach.AttachCallback
import attach.AttachUpdate
import attach.AttachedFile
import attach.Attachments
import attach.FileChecker
import com.synoria.capture.service.OverlayService
import common.DraftFlags
import common.Fingerprint
import common.Palette
import common.PendingTarget
import drafts.Draft
import forms.LineBinder
import forms.LineForm
import forms.RecordForm
import frames.FrameRequest
import kotlinx.coroutines.launch
import lines.LineFields
import app.calls.ActivityTypeOpt
import model.EditState
import model.FileRules
import app.overlay.CaptureJob
import app.overlay.ImageListener
import overlay.ImageListenerTarget
import app.ui.CaptureFormPanel
import app.ui.ConfigSource
import panel.DisplayMode
import panel.FormController
import panel.FormTask
import app.ui.FormWidget
import panel.HostAction
import panel.HostCallback
import panel.OptionsBlock
import panel.PopupView
import panel.RecordModel
import parsing.LoadTask
import records.LineRow
import records.RecordValues
import registry.SchemaRegistry
import settings.ExtraFields
import settings.Settings
import settings.SettingsEditor
import status.ButtonState
import java.time.LocalDate
import kotlin.jvm.internal.Ref

/**
 * DispatchRunnable's kinds no caller posts (1, 4-6, 15-17, 24), moved here unchanged
 * with the constructor that builds only 6 (14 is back in DispatchRunnable).
 */
class DispatchRunnable6(
    val receiver: Any?,
    val kind: Int,
    val payload: Any?
) : Runnable {

    /**
     * Receiver and payload are swapped from the argument order here: the controller becomes the
     * receiver and the content becomes the payload, which is what kind 6 expects.
     */
    constructor(content: LinearLayout, controller: CaptureController) : this(controller, 6, content)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            1 -> {
                val (lock, action) = receiver as androidx.appcompat.app.e0_2 to payload as Runnable
                try {
                    action.run()
                } finally {
                    // Released in finally, so the lock is freed even when the action throws.
                    lock.a()
                }
            }
            4 -> OverlayService.updateButtonActive(receiver as OverlayService, payload as ButtonState)
            5 -> {
                val (self, cont) = receiver as CaptureJob to payload as FrameRequest

                val reader = self.reader
                val handler = self.handler
                val display = self.display

                // Without a reader or a display there is nothing to capture, so no listener is
                // registered.
                if (reader == null || display == null) {
                    self.mainHandler.post(ViewFactory2(7, cont))
                    return
                }
                // Drop frames already queued, then listen for the next one.
                while (true) {
                    // acquireLatestImage returns null once the queue is empty. Every image taken
                    // must be closed, or the reader runs out of buffers and stops delivering.
                    val stale = reader.acquireLatestImage() ?: break
                    stale.close()
                }

                val settled = Ref.BooleanRef()
                val target = ImageListenerTarget(settled, display, self, cont, 0)
                // The listener is registered before the surface is attached, so the first frame
                // cannot arrive unheard.
                reader.setOnImageAvailableListener(ImageListener(target), handler)
                display.setSurface(reader.surface)
                // The timeout runs on the same handler as the listener, so both touch the shared
                // settled flag from one thread. The limit is 2.5 s.
                handler.postDelayed(ViewFactory2(8, target), 2_500L)
            }
            6 -> {
                val (b, dec) = payload as LinearLayout to receiver as CaptureController
                var top = 0
                var v: View = b
                // Tops are summed up to the content view. If b is not inside it, the walk stops at
                // the first parent that is not a View.
                while (v !== dec.content as LinearLayout && v.parent is View) {
                    top += v.top
                    v = v.parent as View
                }
                val revealRow = dec.scroller as ScrollView
                val context = dec.context as Context
                val offset = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 12f, context.resources.displayMetrics
                ).toInt()
                // 12 dp of headroom, clamped at 0. At density 2.0 that is 24 px, so a row at top
                // 10 scrolls to 0 and a row at 300 scrolls to 276.
                revealRow.smoothScrollTo(0, (top - offset).coerceAtLeast(0))
            }
            15 -> {
                val (controller, delta) = receiver as ConfigSource to payload as AttachUpdate
                val host = controller.host
                val window = host.window
                // Any open popup is closed before results are shown.
                if (window.popup != null) window.closePopup()
                val files = delta.files
                // An update with no result and no files clears the close-when-done request.
                if (delta.result == null && (files as List<*>).isEmpty()) controller.closeWhenDone = false
                val moved = delta.result
                if (moved != null) {
                    val done = moved.done
                    host.showMessage(moved.message)
                    // A finished move with a close pending clears the flag and runs onDone. A
                    // finished move without one resumes. An unfinished move only clears the flag.
                    // In every case the flag is false afterwards.
                    if (done && controller.closeWhenDone) {
                        controller.closeWhenDone = false
                        controller.onDone?.run()
                    } else if (done) {
                        controller.resume()
                    }
                    if (!done) controller.closeWhenDone = false
                }
                if ((files as Collection<*>).isNotEmpty()) {
                    val skipped = ArrayList<String>()
                    val limits = Settings.snapshot().attachLimits
                    val checker = FileChecker(
                        FileRules(limits.allowedTypes, limits.maxSizeMb),
                        Attachments.isEnabled(),
                        limits.blockedExtensions.toSet()
                    )
                    var already = 0
                    var added = 0
                    for (file in files as List<*>) {
                        // Each file is checked against the current limits. Rejected files give
                        // their reason, and accepted ones count as new or already present.
                        val outcome = controller.importer.add(file as AttachedFile, checker::checkFile)
                        if (!outcome.accepted) {
                            skipped.add(outcome.message)
                        } else if (outcome.duplicate) {
                            already += 1
                        } else {
                            added += 1
                        }
                    }
                    // Example: three files, one new, one duplicate, one rejected gives "1 file
                    // added. 1 already there. <reason>". At most two skip reasons are shown, and
                    // "0 files added." still appears when none was new.
                    host.showMessage(
                        (listOf(if (added == 1) "1 file added." else "$added files added.") +
                            (if (already > 0) listOf("$already already there.") else emptyList()) +
                            skipped.take(2)).joinToString(" ")
                    )
                }
            }
            16 -> {
                val (app, r) = receiver as CaptureFormPanel to payload as PopupView
                // WindowManager.removeView throws if the view is not attached. That is ignored, so
                // removing twice is harmless.
                runCatching { app.service.wm.removeView(r) }
            }
            17 -> {
                val (app, created) = receiver as CaptureFormPanel to payload as Ref.ObjectRef<FormWidget>
                val current = app.activeWidget
                val widget: FormWidget = created.element

                // Work is done only if this widget is still the active one. A widget replaced
                // meanwhile is dropped.
                if (current === widget) {
                    val cfg = app.formType
                    val smart = app.smart()
                    val onChange = HostAction(app, 29)
                    val onSubmit = HostCallback(app, 0)
                    // Mode 0 gets no controller, and mode 2 gets one only once a model has loaded.
                    // With none, nothing below runs.
                    val controller: FormController? = when (widget.mode.ordinal) {
                        0 -> null
                        1 -> RecordForm(widget, cfg, smart, onChange, onSubmit)
                        2 -> {
                            val model = widget.loaded?.value as RecordModel?
                            if (model != null) {
                                val actions = CaptureController(model, smart, app.formTitle(), onSubmit)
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
                    if (controller != null) {
                        app.controller = controller
                        // Initial values are bound first, so draft fields applied next override
                        // them.
                        controller.bindValues(app.initialValues)
                        val pending = app.pendingDraft
                        if (pending != null) {
                            controller.applyValues((pending.value as Draft).fields)
                            val options = app.options
                            val draft = pending.value as Draft
                            val capturedFields = draft.extras
                            // "fu_type" is stored as "<id>:<name>".
                            val rawType = capturedFields["fu_type"] as String?
                            val activityType = if (rawType != null) {
                                // "12:Call" gives id 12 and name "Call". "12" gives name "". "0:x"
                                // or "abc:x" gives no type.
                                val id = rawType.substringBefore(':').toIntOrNull()
                                if (id != null && id > 0) {
                                    ActivityTypeOpt(id, rawType.substringAfter(':', ""))
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                            val followUp = DraftFlags.read(capturedFields, "fu_on", false)
                            val summary = capturedFields["fu_summary"] as String? ?: ""
                            val dueDate = capturedFields["fu_due"] as String? ?: ""
                            val calendar = DraftFlags.read(capturedFields, "cal_on", false)
                            val googleTasks = DraftFlags.read(capturedFields, "gt_on", false)
                            val attachSource = DraftFlags.read(capturedFields, "xt_source", true)
                            val inlineImages = DraftFlags.read(capturedFields, "xt_embed", true)
                            val appendLog = DraftFlags.read(capturedFields, "xt_log", false)
                            DraftFlags.read(capturedFields, "tr_on", false)
                            // The flag is raised around these programmatic writes and always
                            // lowered in finally, even if a write throws.
                            options.updating = true
                            try {
                                options.calendarOn = calendar
                                options.calendarSwitch?.isChecked = calendar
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
                                options.bind(type, options.typeState)
                            }
                            // An empty or malformed due date becomes null instead of failing.
                            val dateForm = runCatching { LocalDate.parse(dueDate) }.getOrNull()
                            options.followUp?.restore(followUp, summary, dateForm, activityType?.name)

                            val tracker = app.modeTracker
                            tracker.restored = true
                            // A restored draft moves an unlocked note mode to NEW and resets its
                            // count.
                            if (tracker.mode == EditState.NOTE && !tracker.locked) {
                                tracker.mode = EditState.NEW
                                tracker.count = 0
                            }

                            // The draft is cleared so it is applied only once.
                            app.pendingDraft = null
                        }

                        if (widget.mode == DisplayMode.FIXED) {
                            val snapshot = Settings.snapshot()
                            val typeKey = app.formType.id
                            // The suffix after '#' is dropped for saved defaults: "g:crm.lead#2"
                            // reads defaults for "g:crm.lead".
                            val saved = snapshot.savedDefaults(typeKey.substringBefore('#'))
                            val typeId = app.formType.id
                            val remote = runCatching {
                                SchemaRegistry.cache?.defaults(typeId)?.mapValues { it.value.value }
                            }.getOrNull()
                            // On duplicate keys the remote defaults win, because the right-hand
                            // map overrides the left.
                            val merged = saved + (remote ?: emptyMap())
                            val additionalFields = ExtraFields.resolve(app.formType.fields)
                            // The task is launched only when there are defaults to apply or an
                            // extra field is required.
                            if (merged.isNotEmpty() || additionalFields.any { possible -> possible.required }) {
                                app.scope.launch(block = FormTask(app, controller, additionalFields, merged, null, 7))
                            }

                            val prefillKey = app.formType.prefillKey
                            if (prefillKey != null) {
                                // An earlier prefill still running is cancelled, so only one fills
                                // the form.
                                app.prefillJob?.cancel()
                                app.prefillJob = app.scope.launch(block = LoadTask(app, widget, prefillKey, null, 18))
                            }
                        }

                        // Tell the user about one2many lines this app does not edit.
                        val formType = app.formType
                        val record = widget.record()
                        val linesNote: String? =
                            if (formType.id.substringBefore('#').startsWith("g:") && record != null) {
                                val names = ArrayList<String>()
                                val schema = record.schema
                                for ((key, field) in schema.fields) {
                                    // A field is listed once, when any of its rows differs from
                                    // the schema defaults. Its label is the first non-blank
                                    // display name among all its rows, else the field label.
                                    if (field.type == "one2many" && !LineFields.ignored.contains(key)) {
                                        val rows = (record.data.lines as LinkedHashMap<*, *>)[key] as List<LineRow>?
                                        if (rows.isNullOrEmpty()) continue
                                        for (row in rows) {
                                            if (!RecordValues.matches(row.values, schema.defaults())) {
                                                var label: String? = null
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
                                // Duplicates are dropped, and at most four names are shown.
                                val shown = names.distinct().take(4)
                                val cache = SchemaRegistry.cache
                                if (cache != null) {
                                    // An empty list is stored too, which replaces any earlier
                                    // summary for this type.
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
                            app.showNotice("lines", linesNote, Palette.current().infoColor)
                        }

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
                        // A pending target older than 600000 ms (10 minutes) is ignored.
                        if (target == null || System.currentTimeMillis() - PendingTarget.savedAt > 600000L) {
                            target = null
                        }
                        // The target is applied and cleared only for a note. For other states it
                        // is kept until it expires.
                        if (target != null && state.kind == "note") {
                            val host = followUps.host
                            val values = mapOf("_target" to target)
                            host.app.controller?.applyValues(values)
                            PendingTarget.target = null
                        }
                        followUps.render(state)
                        followUps.sync(state)
                        if (app.formType.related.isNotEmpty()) {
                            app.relatedPanel?.show(controller.relatedRecords())
                        }
                        app.saveMode = controller.saveMode()
                        // The signature is taken last, after draft values and target are applied,
                        // so it matches the form as loaded.
                        app.draftState.signature = Fingerprint.of(app.currentDraft())
                        app.showNotice("fallback", null)
                    }
                }
            }
            24 -> (receiver as SettingsEditor).update(payload as String)
        }
    }
}
