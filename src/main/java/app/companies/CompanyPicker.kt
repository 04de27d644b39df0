/*
 * Decides which company a new capture is created in, shows why in the hint view, and offers a
 * bottom sheet for picking another one. startCapture resets the per-capture state, builds signals
 * from the capture source and text, and asks CompanySupport.chooseCompany for a decision. It then
 * pins that company or clears the pin, and decides whether to ask the user. switchCompany applies
 * a choice either as the remembered default or as a pin for this capture, then launches
 * CompanySwitchTask to clear picked records of other companies. The shared reason text is what the
 * hint shows, including after every CompanyContext change.
 */
package app.companies

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import app.actions.ActionKind
import app.company.AskMode
import app.company.AskVerdict
import app.company.CompanySource as ChoiceReason
import app.company.CompanyInfo as Company
import app.company.CompanyContext
import app.company.CompanyRules
import app.company.CompanySupport
import app.company.CompanySignals
import app.display.Dimensions
import app.capture.model.IdNameRecord as RecordRef
import app.sync.OutboxHolder
import app.ui.ToastNotifier
import app.ui3.BottomSheetLayout
import app.ui3.IconColor
import app.ui3.Marks
import app.ui3.NoAccessory
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.SheetHandle
import app.ui3.Sheets
import app.ui3.TextStyle
import app.ui3.ThemedViews
import app.ui3.Toggle
import app.util.CompanyLabels
import app.util.Ui

import com.synoria.capture.R

import kotlinx.coroutines.launch

/**
 * Decides the company of a new capture, shows it in the hint view and offers the company sheet.
 */
class CompanyPicker(val feature: ToastNotifier) {

    /** The panel's notifier under the company actions' name (ScreenActions). */
    val context: ToastNotifier get() = feature

    /**
     * Set once the company is settled by remembering a choice or by the draft; the deferred
     * question in startCapture is skipped when it is set, unless first use is still unconfirmed.
     */
    var answered = false
    /**
     * The most recently shown sheet; closeSheets and startCapture reset it to null.
     */
    var panel: SheetHandle? = null
    var started = false
    /**
     * Tapping the hint opens the this-capture question with no extra explanation line.
     */
    val hintView = CompanySelector(feature.app.themedContext) { showQuestion(CompanyQuestion.THIS_CAPTURE, "") }
    /**
     * Text the hint shows; it is emptied when a choice is remembered as the default and replaced
     * by the given explanation when a company is only pinned.
     */
    var reason = ""
    /**
     * Sheets still on screen; showQuestion builds a new sheet only when none is left, so taps on
     * the hint cannot stack sheets.
     */
    val panels = ArrayList<SheetHandle>()

    init {
        // Any CompanyContext change re-shows the current reason, so the hint stays in step with
        // pins set elsewhere.
        CompanyContext.listeners.add { hintView.updateExplanation(reason) }
    }

    /** The company advice was dismissed for this capture. */
    var dismissed = false

    /** Where the company advice of the duplicate check shows. */
    val banner by lazy { app.ui.AdvisorBanner(feature.app) }

    /** [switchCompany] under the name the duplicate check calls. */
    fun applyCompany(companyId: Int, remember: Boolean, why: String) = switchCompany(companyId, remember, why)

    /**
     * Acts only when the company exists in the profile and differs from the resolved selection;
     * force skips the second check, so picking the already selected company in the sheet still
     * refreshes the hint and form. With remember the company becomes both default and active;
     * otherwise it is only pinned and why is shown.
     */
    fun switchCompany(companyId: Int, remember: Boolean, why: String = "", force: Boolean = false) {
        val session = CompanyContext.activeState ?: return
        session.loadAccount()
        val companies = session.profile ?: return
        if (companies.hasCompany(companyId) && (companyId != session.resolveSelectedId() || force)) {
            if (remember) {
                session.updateSelection { it.copy(defaultId = companyId, activeId = companyId) }
                answered = true
                reason = ""
            } else {
                session.setPinnedId(companyId)
                reason = why
            }
            hintView.updateExplanation(reason)
            feature.show(null, null, null)
            val app = feature.app
            val draftKey = app.draft.key
            // Without a form there are no values, so no picks are checked for another company.
            val values = app.form?.currentValues() ?: emptyMap()
            // only the values that point at records can belong to another company
            val picks = values.entries.mapNotNull { entry ->
                val key = entry.key as String
                // Only record references are kept; plain text or numbers cannot belong to a
                // company.
                val record = entry.value as? RecordRef
                if (record != null) key to record else null
            }.toMap()
            // The picks map is built before the launch, so the task checks the values as they were
            // at the switch.
            app.scope.launch {
                CompanySwitchTask(draftKey, picks, this@CompanyPicker, companies, companyId)()
            }
            return
        }
        // Nothing changed, but a forced call still redraws the hint with the current reason.
        if (force) {
            hintView.updateExplanation(reason)
        }
    }

    /**
     * Iterates a copy because a sheet's dismiss callback removes its handle from panels; the
     * removed flag keeps a sheet from being detached twice, and runCatching lets the other sheets
     * close if one removal throws.
     */
    fun closeSheets() {
        for (handle in panels.toList()) {
            runCatching {
                val parent = handle.parent
                if (!handle.removed) {
                    handle.removed = true
                    parent.removeView(handle.sheet)
                    parent.removeView(handle.scrim)
                }
            }
        }
        panels.clear()
        panel = null
    }

    /**
     * Only with several companies, and only for a positive id that exists and is not already
     * selected; the company is pinned, not remembered, and the message quotes at most the first 40
     * characters of the title.
     */
    fun adoptCompanyOf(companyId: Int, title: String) {
        val session = CompanyContext.activeState ?: return
        session.loadAccount()
        val companies = session.profile?.takeIf { it.hasMultipleCompanies() } ?: return
        if (companyId > 0 && companies.hasCompany(companyId) && companyId != session.resolveSelectedId()) {
            switchCompany(
                companyId, false,
                "Company chosen: ${companies.displayName(companyId)} because \u201c${title.take(40)}\u201d belongs to it.")
        }
    }

    /**
     * Resets all per-capture state first, so a sheet or answer from the last capture never carries
     * over. A decision exists only with a session and more than one company; otherwise the reason
     * and hint are cleared at the end.
     */
    fun startCapture(draftCompanyId: Int) {
        started = true
        panels.clear()
        panel = null
        answered = false
        hintView.needsAnswer = false
        val session = CompanyContext.activeState
        var askText = ""
        val decision = if (session != null) {
            val app = feature.app
            val source = app.source
            val appPackage = source.appPackage
            val appLabel = source.appLabel
            val emails = source.emails
            val text = app.textField().text.toString()
            // The origin label maps to a channel name; any other origin with a draft id takes the
            // source of the matching pending new-record entry in the outbox.
            val channel = when (app.origin?.kindLabel) {
                "Shared" -> "share"
                "Screen capture" -> "bubble"
                "Palette" -> "palette"
                else -> {
                    val draftId = app.origin?.draftId
                    if (!draftId.isNullOrEmpty()) {
                        // the channel of a draft reopened from the outbox
                        runCatching {
                            // A disabled or missing outbox, no matching entry or an exception all
                            // give an empty channel.
                            OutboxHolder.current?.takeIf { it.status().enabled }?.pending(false)
                                ?.firstOrNull { it.entry.kind == ActionKind.NEW_RECORD && it.draftId == draftId }
                                ?.entry?.source
                        }.getOrNull() ?: ""
                    } else {
                        ""
                    }
                }
            }
            val signals = CompanySignals(appPackage, appLabel, "", emails, text, 0, channel)
            session.loadAccount()
            val companies = session.profile
            if (companies != null && companies.hasMultipleCompanies()) {
                CompanySupport.chooseCompany(companies, session.selection, signals)
            } else {
                null
            }
        } else {
            null
        }

        if (session != null && decision != null) {
            // A valid company saved with the draft wins over the decision: it is pinned, counted
            // as answered and shown as "(as in the draft)", and no question is asked.
            if (draftCompanyId > 0) {
                session.loadAccount()
                val companies = session.profile
                if (companies != null && companies.hasCompany(draftCompanyId)) {
                    session.setPinnedId(draftCompanyId)
                    answered = true
                    session.loadAccount()
                    val text = "Company: ${session.profile!!.displayName(draftCompanyId)} (as in the draft)."
                    reason = text
                    hintView.updateExplanation(text)
                    return
                }
            }
            val by = decision.reason
            // Last-used and Odoo-default decisions are not pinned, so the selection resolves on
            // its own; an existing pin is cleared and listeners are told, or it would keep
            // overriding.
            if (by != ChoiceReason.LAST_USED && by != ChoiceReason.ODOO_DEFAULT) {
                session.setPinnedId(decision.companyId)
            } else if (session.pinnedId != 0) {
                session.pinnedId = 0
                session.notifyListeners()
            }
            reason = decision.message
            session.loadAccount()
            val companies = session.profile
            val verdict = if (companies == null) {
                AskVerdict(false, "")
            } else {
                val settings = session.selection
                val defaultId = settings.defaultId
                val hasDefault = defaultId > 0 && companies.hasCompany(defaultId)
                val choiceReason = decision.reason
                val alternatives = decision.alternatives
                if (!companies.hasMultipleCompanies()) {
                    AskVerdict(false, "")
                } else {
                    // Ordinal 0 asks when there are alternatives and no shortcut chose the
                    // company, naming the choice and its alternatives without repeats; chosen 3
                    // with alternatives [3, 5] reads "This could belong to <3> or <5>." Failing
                    // that, it asks only when neither shortcut nor rule decided and no valid
                    // default exists. Ordinal 1 always asks and 2 never does.
                    when (settings.askMode.ordinal) {
                        0 -> if (alternatives.isNotEmpty() && choiceReason != ChoiceReason.SHORTCUT) {
                            AskVerdict(
                                true,
                                "This could belong to " +
                                    (listOf(decision.companyId) + alternatives).distinct()
                                        .joinToString(" or ") { companies.displayName(it) } + ".")
                        } else if (choiceReason != ChoiceReason.SHORTCUT && choiceReason != ChoiceReason.RULE) {
                            if (!hasDefault) {
                                AskVerdict(true, "You have not chosen a default company yet.")
                            } else {
                                AskVerdict(false, "")
                            }
                        } else {
                            AskVerdict(false, "")
                        }
                        1 -> AskVerdict(true, "You chose to be asked for every capture.")
                        2 -> AskVerdict(false, "")
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
            }
            // Until first use is confirmed, the sheet opens even when the verdict says not to ask.
            val unconfirmed = !session.selection.firstUseDone
            val shouldAsk = verdict.ask
            if (!shouldAsk && !unconfirmed) {
                hintView.updateExplanation(reason)
            } else {
                // When first use is unconfirmed but the verdict does not ask, askText stays blank
                // and the hint falls back to the decision's reason.
                if (!unconfirmed || shouldAsk) {
                    askText = verdict.reason
                }
                hintView.needsAnswer = true
                hintView.updateExplanation(if (askText.isBlank()) reason else askText)
                val why = askText
                // Posted so the sheet opens after the current work on the main thread; by then a
                // choice may have set answered, which cancels the question unless first use is
                // unconfirmed.
                feature.app.views.root.post {
                    if (unconfirmed || !answered) showQuestion(CompanyQuestion.THIS_CAPTURE, why)
                }
            }
            return
        }
        // No session or no decision: nothing is explained.
        reason = ""
        hintView.updateExplanation("")
    }

    /**
     * With no live sheet, builds one; the remember toggle starts on for the first-use question
     * and, for this capture, only when no default is set. With a sheet already open, only NONE
     * acts, by closing it.
     */
    fun showQuestion(question: CompanyQuestion, why: String) {
        val companies = CompanyContext.activeCompanies ?: return
        val session = CompanyContext.activeState ?: return
        panels.removeAll { it.removed }
        if (panels.isEmpty()) {
            var remember = when (question) {
                CompanyQuestion.FIRST_USE -> true
                CompanyQuestion.THIS_CAPTURE -> {
                    session.loadAccount()
                    session.selection.defaultId == 0
                }
                else -> false
            }
            val title = when (question) {
                CompanyQuestion.NONE -> "Company"
                CompanyQuestion.FIRST_USE -> "Which company do you mostly work in?"
                CompanyQuestion.THIS_CAPTURE -> "Which company is this for?"
            }
            val subtitle = when (question) {
                CompanyQuestion.FIRST_USE ->
                    "New records start in this company. You can still pick another company for any record."
                else -> "New records are created in the company you pick. Forms, teams and stages follow it."
            }
            session.loadAccount()
            val defaultId = session.selection.defaultId
            val rememberAtStart = remember
            session.loadAccount()
            val askMode = session.selection.askMode
            val context = feature.app.themedContext
            val currentId = session.resolveSelectedId()
            session.loadAccount()
            val searchAll = session.selection.searchAcross
            // Closes the sheet, then forces the switch using the remember value the toggle holds
            // at the moment of the tap.
            val onPick: (Company) -> Unit = { company ->
                closeSheets()
                switchCompany(company.id, remember, "", true)
            }
            // The search toggle saves at once, unlike the remember toggle.
            val onSearchAll: (Boolean) -> Unit = { checked -> session.updateSelection { it.copy(searchAcross = checked) } }
            val openSettings = {
                closeSheets()
                feature.app.openCompanySettings()
            }
            val gap: Number = 16

            val sheet = BottomSheetLayout(context, title, subtitle)
            if (!why.isBlank()) {
                val content = sheet.content
                val view = ThemedViews.make(context, why, TextStyle.Subhead, Ui.palette(context).secondaryText)
                val params = Sheets.linearParams()
                params.bottomMargin = Ui.dp(context, 12)
                content.addView(view, params)
            }

            val companyGroup = RowGroupView(context, "Create in")
            for (company in companies.orderedCompanies()) {
                val id = company.id
                // Rows with depth above 0 are indented below.
                val depth = companies.ancestorChain(id).size - 1
                val parentLabel = CompanyLabels.subtitleFor(companies, id).takeUnless { it.isBlank() }
                val defaultLabel = if (id == defaultId) "Your default" else null
                val joined = listOfNotNull(parentLabel, defaultLabel).joinToString(" \u00b7 ")
                val rowSubtitle = if (joined.isBlank()) null else joined
                val info = companies.findCompany(id)
                val label = SpannableStringBuilder("\u25cf  ").append(info?.getDisplayName() ?: companies.displayName(id)).let { text ->
                    val dark = Ui.isDark()
                    var color = info?.colorIndex ?: -1
                    // Valid indexes run from 1 to 11; otherwise the id gives one, e.g. id 25
                    // becomes 25 % 11 + 1 = 4, and a negative id is taken as 0, giving 1.
                    if (1 > color || color >= 12) {
                        // no valid color index: derive a stable one from the id
                        var seed = info?.id ?: id
                        if (seed < 0) seed = 0
                        color = seed % 11 + 1
                    }
                    // The alpha byte is forced to full so the palette entry is drawn opaque.
                    val argb = (if (dark) CompanyRules.darkColors else CompanyRules.lightColors)[color] or 0xff000000.toInt()
                    // Only the first character, the bullet, takes the company color.
                    text.setSpan(ForegroundColorSpan(argb), 0, 1, 33)
                    // sub-companies are indented
                    if (depth > 0) SpannableStringBuilder("      ").append(text) else text
                }
                // The check marks the company the session currently resolves to, whether pinned or
                // default.
                val mark = if (id == currentId) Marks.CHECK else NoAccessory
                companyGroup.addRow(
                    SettingsRow(context, label, rowSubtitle, accessory = mark, onClick = { onPick(company) }))
            }
            sheet.content.addView(companyGroup)

            val rememberGroup = RowGroupView(context, "Remember", "Change this later in Settings > Odoo and me > Companies.")
            // This toggle only changes the local remember flag; nothing is saved until a company
            // is picked.
            rememberGroup.addRow(
                SettingsRow(
                    context, "Use my choice as my default company", "New captures start in it",
                    accessory = Toggle(rememberAtStart) { checked -> remember = checked }))
            val always = askMode == AskMode.ALWAYS
            // Unlike remember, switching ask mode is saved at once.
            rememberGroup.addRow(
                SettingsRow(
                    context, "Ask me every time", "Off = ask only when unsure",
                    accessory = Toggle(always) { checked -> session.updateSelection { it.copy(askMode = if (checked) AskMode.ALWAYS else AskMode.WHEN_UNSURE) } }))
            val content = sheet.content
            val params = Sheets.linearParams()
            params.topMargin = Dimensions.toPx(context, 1, gap.toFloat()).toInt()
            content.addView(rememberGroup, params)

            val searchGroup = RowGroupView(
                context, "Search",
                "Find Records, duplicate checks and the calls lookup. Each result shows its company.")
            searchGroup.addRow(
                SettingsRow(
                    context, "All my companies", "Off = only the company above",
                    accessory = Toggle(searchAll, onSearchAll)))
            val content1 = sheet.content
            val params1 = Sheets.linearParams()
            params1.topMargin = Dimensions.toPx(context, 1, gap.toFloat()).toInt()
            content1.addView(searchGroup, params1)

            val settingsGroup = RowGroupView(context)
            settingsGroup.addRow(
                SettingsRow(
                    context, "Company settings", "Automatic company, which companies My day looks at",
                    icon = R.drawable.ic_gear, iconColor = IconColor.Gray, accessory = Marks.CHEVRON,
                    onClick = openSettings))
            val content2 = sheet.content
            val params2 = Sheets.linearParams()
            params2.topMargin = Dimensions.toPx(context, 1, gap.toFloat()).toInt()
            content2.addView(settingsGroup, params2)

            // Declared before the sheet is shown so the dismiss callback can remove this very
            // handle from panels.
            var handle: SheetHandle? = null
            val shown = Sheets.show(feature.app.views.root, sheet, 0.8f) {
                handle?.let { panels.remove(it) }
            }
            handle = shown
            panel = shown
            panels.add(shown)
            return
        }
        if (question == CompanyQuestion.NONE) {
            closeSheets()
        }
    }
}
