/*
 * Runs one of many small UI actions behind a single Task: execute switches on kind and casts first
 * and second to the pair of types that branch expects. The branches cover form rules, tag chips,
 * company settings, health-check fixes, setup guides, overlay cards, file opening and a sample
 * bottom sheet. A kind paired with arguments of other types fails with ClassCastException only
 * when execute runs. Any kind outside 0 to 28 falls to the chip-label branch. The only state kept
 * across runs lives in the Ref holders passed in, such as the BooleanRef in branch 28.
 */
package app.ui

import android.view.View
import android.widget.LinearLayout
import app.assist.state.OverlayPanel
import app.capture.model.ApiException
import app.company.CompanyRefresher
import app.dispatch.RuleFormPanel as FormPanel
import app.func.Task
import app.health2.HealthCheckFragment
import app.media.UiHelpers
import app.odoo.model.Currency
import app.ui.OdooSession
import app.ui3.BottomSheetLayout
import app.ui3.LabeledEditField
import app.ui3.PanelDismisser
import app.ui3.ScreenRoot
import app.ui3.SegmentedControl
import app.ui3.ToneChipView
import app.ui3.linearParams
import app.ui3.showDefaultBottomSheet
import app.util.ButtonFactory
import app.util.ExternalOpener
import app.util.UrlRouter
import com.synoria.capture.assist.AssistCapture
import com.synoria.capture.assist.AssistSetup
import com.synoria.capture.assist.AssistWatch
import app.feedback.SoundFeedback
import app.feedback.CheckmarkView as SuccessCheckView
import device.DeviceUtils
import device.GuideRunResult
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import overlay.AssistOverlay
import overlay.DeferredAction

/**
 * The constructor accepts any values, so nothing is checked until execute casts them for the
 * chosen kind.
 */
class ActionRunner(private val first: Any?, private val kind: Int, private val second: Any?) : Task<Any> {

    @Suppress("UNCHECKED_CAST")
    override fun execute(): Any {
        when (kind) {
            0 -> {
                val c = first as FormPanel
                val d1 = second as app.rules.Fired
                val ev = c.evaluator
                val kept = ev.undoRule(d1.id)
                // An empty kept list leaves the suffix empty, so the toast reads only that the
                // rule was undone; kept = [a, b] appends " Kept your own changes to a, b.".
                val note = if (kept.isEmpty()) "" else
                    " Kept your own changes to ${kept.joinToString(", ")}."
                c.host.toast("Rule \"${ev.ruleName(d1.id)}\" undone.$note")
                c.render()
                c.onChange()
            }
            1 -> {
                val c = first as FormPanel
                val d1 = second as app.rules.SuggestOutput
                c.actions.run(d1.type)
            }
            2 -> {
                val c = first as SettingsSection
                val d1 = second as LinearLayout
                // Plays the success sound on the section body, then animates the row's first
                // child, which must be a SuccessCheckView or the cast throws.
                SoundFeedback.playSuccess(c.body, c.context)
                (d1.getChildAt(0) as SuccessCheckView).animateIn()
            }
            3 -> {
                val c = first as app.capture.model.OdooClient
                val d1 = second as JSONArray
                // Reads at most one res.users id for the domain in d1; the records are not used,
                // and any exception from searchRead propagates out of execute.
                c.searchRead("res.users", d1, listOf("id"), 1, null, null)
            }
            4 -> {
                val c = first as app.capture.model.IdNameRecord
                val d1 = second as StagePicker
                // Compares the picker's current selection with c by recordId; a null selection
                // gives null, which equals c.recordId only if that is null too.
                return d1.selected?.recordId == c.recordId
            }
            5 -> {
                val c = first as TagChipGroup
                val d1 = second as String
                // A disabled group ignores the tap.
                if (c.enabled) {
                    // Toggles d1: with {a, b} selected, tapping b leaves {a} and tapping c gives
                    // {a, b, c}; the collection is replaced rather than changed in place.
                    c.selected = if (c.selected.contains(d1)) c.selected - d1 else c.selected + d1
                    c.rebuildChips()
                    c.notifyValueChanged()
                }
            }
            6 -> {
                val c = first as SetupGuidePage
                val d1 = second as app.capture.actions.SelectedTextScenario
                // The chosen scenario id is stored before refresh so the redraw shows it.
                c.selection = d1.id
                c.refresh()
            }
            7 -> {
                val c = first as android.widget.LinearLayout
                val d1 = second as Ref.ObjectRef<RecordSearchPanel>
                // The Ref is read when this runs, so whichever panel was assigned to it after the
                // task was built is the one shown.
                c.removeAllViews()
                c.addView(d1.element.view)
            }
            8 -> {
                val c = first as app.companies.CompanyPage
                val d1 = second as app.company.UsageState
                // The lambda receives the current list and returns a copy in which only askMode is
                // changed.
                c.onCompaniesChanged { list -> list.copy(askMode = d1) }
            }
            9 -> {
                val c = first as app.companies.CompanyPage
                val d1 = second as app.company.RuleKind
                c.apply {
                    ruleKind = d1
                    // Switching the rule kind clears any earlier rule message before the redraw.
                    ruleMessage = ""
                    render()
                }
            }
            10 -> {
                val c = first as app.companies.CompanyPage
                val d1 = second as app.company.CompanyInfo
                c.selectedCompanyId = d1.id
                c.render()
            }
            11 -> {
                val c = first as app.companies.CompanyPage
                val d1 = second as app.company.AutoRule
                // Drops every rule whose id equals d1.id; if none matches, the copy equals the old
                // list but onCompaniesChanged still runs.
                c.onCompaniesChanged { list -> list.copy(rules = list.rules.filter { it.id != d1.id }) }
            }
            12 -> {
                val c = first as app.companies.CompanyPage
                val d1 = second as String
                // The shortcut key d1 loses its fixed company ("No fixed company").
                c.onCompaniesChanged { list -> list.copy(bindings = list.bindings - d1) }
            }
            13 -> {
                val c = first as app.company.AccountSession
                val d1 = second as app.companies.CompanyPage
                // Clears the default company (0: ask each time) before the page re-renders.
                c.updateSelection { it.copy(defaultId = 0) }
                d1.render()
            }
            14 -> {
                val c = first as app.overlay.CallbackLambda
                val d1 = second as app.company.CompanyInfo
                // Only the company id is passed on to the callback.
                c(d1.id)
            }
            15 -> {
                val c = first as app.companies.CompanyPicker
                val d1 = second as app.capture.model.DupeMatch
                c.switchCompany(d1.companyId, true)
            }
            16 -> {
                val c = first as app.companies.CompanyPicker
                val d1 = second as Ref.ObjectRef<PanelDismisser>
                // The dismisser leaves the open-panel list in every case.
                c.panels.remove(d1.element)
                // The current panel is cleared only when it is this same instance, so a newer
                // panel that replaced it stays.
                if (c.panel === d1.element) {
                    c.panel = null
                }
            }
            17 -> {
                val c = first as Ref.ObjectRef<Map<String, Currency>>
                val d1 = second as app.capture.model.OdooClient
                // Builds a currency map keyed by each record's name; an ApiException anywhere in
                // the read leaves an empty map instead.
                c.element = try {
                    val fields = d1.fieldsOf("res.currency")
                    val wanted = listOf("name", "symbol", "position", "decimal_places")
                        .filter { fields.has(it) }
                    // An empty domain with limit 200 reads up to 200 currencies.
                    val recs = d1.searchRead("res.currency", JSONArray(), wanted, 200, null)
                    (0 until recs.length()).map { recs.getJSONObject(it) }
                        .associate { rec ->
                            val code = rec.optString("name")
                            // A blank symbol falls back to the code: symbol "" with name "EUR"
                            // gives symbol "EUR".
                            val sym = rec.optString("symbol").ifBlank { code }
                            // Anything other than exactly "after", including a missing field, puts
                            // the symbol before the amount.
                            val after = rec.optString("position") == "after"
                            val decimals = if (rec.has("decimal_places")) rec.optInt("decimal_places", 2) else 2
                            // associate keeps the last record when two share a name.
                            code to Currency(decimals, code, sym, after)
                        }
                } catch (e: ApiException) {
                    emptyMap<String, Currency>()
                }
            }
            18 -> {
                val c = first as HealthCheckFragment
                val d1 = second as app.health.HealthFix
                // Each fix kind maps to one action, and most of them report progress or outcome
                // through the host title.
                when (d1.kind) {
                    app.health.ActionType.REFRESH_COMPANIES -> {
                        c.host.setTitle("Reading your companies…")
                        // The callback receives a Result; a failure puts its message in the title,
                        // and a success reports that accounts were found.
                        CompanyRefresher.refresh(true) { result ->
                            val err = result.exceptionOrNull()
                            with(c) {
                                if (err == null) {
                                    host.setTitle("Accounts found.")
                                } else {
                                    host.setTitle("Read failed: ${err.message}")
                                }
                            }
                        }
                    }
                    app.health.ActionType.OPEN_COMPANIES -> {
                        c.host.navigateTo(app.companies.CompanyPage())
                    }
                    app.health.ActionType.GUIDE -> {
                        // guide!! throws NullPointerException if a GUIDE fix carries no guide.
                        c.host.navigateTo(SetupGuidePage(d1.guide!!))
                    }
                    app.health.ActionType.REQUEST_NOTIFICATIONS -> {
                        PermissionUtils.requestPermissionsOrSettings(c.context, "android.permission.POST_NOTIFICATIONS")
                    }
                    app.health.ActionType.OPEN_ADBLOCK_URLS -> {
                        ExternalOpener.current?.open(c.context)
                    }
                    app.health.ActionType.TEST_ASSISTANT -> {
                        c.host.setTitle("Testing…")
                        // The callback's name is null when the capture request failed.
                        AssistCapture.request(c.context) { name ->
                            with(c) {
                                if (name == null) {
                                    host.setTitle("Test failed. Re-enable the bubble override in Setup.")
                                } else {
                                    host.setTitle("Test queued: \"$name\". Create a record from the pop-up of any other capture to save it to Odoo.")
                                }
                            }
                        }
                    }
                    app.health.ActionType.PICK_WHATSAPP_FOLDER -> {
                        c.host.setTitle("Open the pop-up of a capture and tap: WhatsApp files.")
                    }
                    app.health.ActionType.REQUEST_CALLS -> {
                        PermissionUtils.requestPermissionsOrSettings(
                            c.context,
                            *app.calls.CallsSupport.REQUIRED_PERMISSIONS
                        )
                    }
                    app.health.ActionType.OPEN_ASSISTANT_SETUP -> {
                        AssistSetup.openSetup(c.context)
                    }
                    app.health.ActionType.OPEN_OVERLAY -> {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the page's context may not be
                        // an Activity; the package URI opens this app's own overlay permission
                        // screen.
                        c.context.startActivity(
                            android.content.Intent(
                                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                android.net.Uri.parse("package:${c.context.packageName}")
                            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                    app.health.ActionType.OPEN_BATTERY_GUIDE -> {
                        c.host.navigateTo(SetupGuidePage(device.HealthGuide.BATTERY))
                    }
                    app.health.ActionType.ALLOW_BACKGROUND_ACTIVITY -> {
                        // Same pattern as above, opening this app's details page in system
                        // settings.
                        c.context.startActivity(
                            android.content.Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.parse("package:${c.context.packageName}")
                            ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                    app.health.ActionType.OPEN_CALENDAR_CHECK -> {
                        c.host.navigateTo(CalendarCheckScreen())
                    }
                    app.health.ActionType.RESTORE_OVERLAY_NOW -> {
                        AssistWatch.restoreNow(c.context)
                    }
                    // OPEN_CONNECT has no route here, so its row does nothing.
                    else -> {}
                }
            }
            19 -> {
                val c = first as device.GuideStep
                val d1 = second as SetupGuidePage
                val ctx = d1.context
                val specs = c.intents
                // Try each intent in order until one of them can be started.
                var tries = 0
                // run stays null when every intent throws or the list is empty.
                var run: GuideRunResult? = null
                for (spec in specs) {
                    // tries counts the attempts, including the one that succeeds: with three specs
                    // where the first throws and the second opens, tries is 2.
                    tries++
                    try {
                        ctx.startActivity(DeviceUtils.buildIntent(spec, ctx))
                    } catch (e: Exception) {
                        continue
                    }
                    // generic records whether the intent that opened is a GENERIC one.
                    run = GuideRunResult(spec, tries, spec.service == device.IntentTarget.GENERIC)
                    break
                }
                val result = run ?: GuideRunResult(null, tries, false)
                val note = if (result.spec == null) {
                    "Could not open it. Follow the written steps."
                } else if (result.generic && specs.first().service == device.IntentTarget.VENDOR) {
                    "Opened the general page. Follow the written steps from there."
                } else {
                    "Opened."
                }
                d1.host.setTitle(note)
            }
            20 -> {
                val c = first as overlay.ItemCard
                val d1 = second as java.time.LocalDate
                // A busy status shows first; the outcome of moving the item to d1 goes to the card
                // view only if it still exists.
                c.showStatus("Moving…", busy = true)
                c.callbacks.onDate(c.item, d1) { c.cardView?.onOutcome(it) }
            }
            21 -> {
                val c = first as overlay.ItemCard
                val d1 = second as android.content.Context
                c.apply {
                    // The first tap expands the actions and posts DeferredAction after 3500 ms; a
                    // tap while expanded collapses the card and marks the item done.
                    if (!expanded) {
                        expanded = true
                        rebuildActions()
                        postDelayed(DeferredAction(this, 0), 3500)
                    } else {
                        expanded = false
                        showStatus("Marking done…", busy = true)
                        callbacks.onShow(item) { o ->
                            if (o is OdooCallback.Fired) {
                                // Only a Fired outcome animates completion and then records the
                                // item as done today; any other outcome is read as Failed and its
                                // reason is shown without the busy state.
                                cardView?.animateComplete { AssistDb.markToday(d1, item.id) }
                            } else {
                                c.showStatus((o as OdooCallback.Failed).reason, busy = false)
                            }
                        }
                    }
                }
            }
            22 -> {
                val c = first as overlay.ContextPanelView
                val d1 = second as app.odoo.sync.CtxState
                // Reports the suggested contact under the name in d1.keys, with a fixed reason;
                // the panel c is not used.
                AssistOverlay.reportContact(d1.suggest, d1.keys.name, "Similar name, confirmed by you")
            }
            23 -> {
                val c = first as overlay.ContextPanelView
                val d1 = second as app.odoo.sync.ChatterFile
                val nav = c.callbacks
                val mt = d1.mimetype.orEmpty()
                val u = d1.url
                // Images and PDFs go to /web/content/<attachmentId> on the same base:
                // "base/web/content/x" with id 7 becomes "base/web/content/7". If the url has no
                // /web/content, the whole url serves as the base. Other types open the url as
                // given.
                val target = if (mt.startsWith("image/") || mt == "application/pdf")
                    "${u.substringBefore("/web/content")}/web/content/${d1.attachmentId}"
                else u
                val ctx = c.context
                // When UrlRouter cannot open the target, the user gets a toast.
                if (!UrlRouter.open(ctx, target)) nav.messages.toast("Could not open this file.")
            }
            24 -> {
                val c = first as OverlayPanel
                val d1 = second as View
                // runCatching swallows any failure of removeView, such as a view that is no longer
                // attached.
                runCatching { c.windowManager.removeView(d1) }
            }
            25 -> {
                val c = first as android.content.Context
                val d1 = second as ScreenPage
                val msg = PermissionUtils.startCaptureFromOverlay(c)
                // An empty message means there is nothing to report, so the title is left
                // unchanged.
                if (msg.isNotEmpty()) d1.host.setTitle(msg)
            }
            26 -> {
                val c = first as app.home.RecordCard
                val d1 = second as app.filter.DashValue
                c.listener(c.card, d1)
            }
            27 -> {
                val c = first as android.content.Context
                val d1 = second as ScreenRoot
                // Builds a new-lead sheet with fixed sample content; its segmented control and
                // both footer buttons do nothing but close the sheet.
                val sheet = BottomSheetLayout(c, "New lead", "Saved to your Odoo")
                // A one-slot holder lets the button lambdas, built before the sheet is shown,
                // reach the dismisser assigned at the end; a tap before that finds null and does
                // nothing.
                val dim = arrayOfNulls<PanelDismisser?>(1)
                sheet.content.addView(
                    SegmentedControl(c, listOf("Lead", "Contact", "Task"), 0, { Unit }),
                    linearParams()
                )
                sheet.content.addView(
                    LabeledEditField(c, "Name", 0).apply { setText("Sam Rivera") },
                    linearParams().apply { topMargin = UiHelpers.applyDimension(c, 1, 12f).toInt() }
                )
                sheet.setFooter(
                    ButtonFactory.createPrimaryLabelButton(c, "Save", null) { dim[0]?.dismiss() },
                    ButtonFactory.createTextButton(c, "Save as draft", null) { dim[0]?.dismiss() }
                )
                dim[0] = d1.showDefaultBottomSheet(sheet)
            }
            28 -> {
                val c = first as Ref.BooleanRef
                val d1 = second as Task<*>
                // The wrapped task runs at most once however often this branch runs; the flag is
                // set before execute, so a task that throws or calls back in still counts as run.
                if (!c.element) {
                    c.element = true
                    d1.execute()
                }
            }
            else -> {
                // Every kind outside 0 to 28 ends here and replaces the chip's label text.
                val c = first as ToneChipView
                val d1 = second as CharSequence
                c.labelView.text = d1
            }
        }
        return Unit
    }
}
