/*
 * Builds the settings page where a user with several Odoo companies chooses how captures get their
 * company. Those choices are the default company, when to ask, which companies searches and My day
 * cover, automatic rules, and per-shortcut bindings. `build` must run first, because it stores the
 * host, the widget kit and the body container that `render` fills. Every change goes through a
 * full rebuild: `render` clears the body and redraws it from `CompanyContext.activeState` and the
 * page's own fields. The page's actions reach back through `this`, and `onCompaniesChanged` and
 * `refresh` redraw after updating state.
 */
package app.companies

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.actions.MultiAction
import app.company.CompanyContext
import app.company.CompanyDiag
import app.company.CompanyProfile
import app.company.CompanyRefresher
import app.company.CompanySelection
import app.company.CompanySupport
import app.company.RuleKind
import app.company.AskMode
import app.companies.CompanyChoice as ActionRunner
import app.ui.ActionTask
import app.ui.MenuAction
import app.ui.Navigator
import app.ui.Page
import app.ui.ActionRunner as QuickAction
import app.ui.ScreenUpdateContinuation
import app.ui.WidgetKit
import app.ui.ToggleHandler
import app.ui3.CheckedFlag
import app.ui3.HeaderBar
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.UncheckedFlag
import app.util.CompanyLabels
import kotlinx.coroutines.launch

/**
 * Keeps the draft of the next rule, the test text and the refresh status in fields, so that typed
 * input and messages survive each `render`, which discards every view.
 */
class CompanyPage: Page() {

    /**
     * Set by `build`; `render`, `refresh` and row actions read it, so calling them before `build`
     * throws for an uninitialized lateinit property.
     */
    lateinit var host: Navigator
    lateinit var kit: WidgetKit
    /**
     * The container under the header; `render` empties and refills it on each call.
     */
    lateinit var body: LinearLayout

    /**
     * True from the moment `refresh` starts a read. While set, further `refresh` calls return at
     * once, and both refresh buttons read "Reading…".
     */
    var reading = false
    /**
     * Outcome text of the last refresh, shown under the refresh button when non-empty; `refresh`
     * clears it before starting.
     */
    var status: String = ""
    /**
     * Draft of the rule the "New rule" card will add, held between rebuilds; 0 as company id means
     * no company chip is selected, since no chip's id matches it.
     */
    var newRuleKind: RuleKind = RuleKind.SOURCE_APP
    var newRuleCompanyId: Int = 0
    var newRulePattern: String = ""
    /**
     * Text typed in the "Test your rules" box, restored into the input on each rebuild.
     */
    var testText: String = ""
    /**
     * Shown in the new-rule card only when non-empty.
     */
    var newRuleError: String = ""

    /** The new rule's kind, error and company under the names the page's actions (app.ui.ActionRunner 9, 10) use. */
    var ruleKind: RuleKind
        get() = newRuleKind
        set(value) { newRuleKind = value }
    var ruleMessage: String
        get() = newRuleError
        set(value) { newRuleError = value }
    var selectedCompanyId: Int
        get() = newRuleCompanyId
        set(value) { newRuleCompanyId = value }

    override fun getTitle(): String {
        return "Companies"
    }

    /**
     * Stores the host and a kit built on its context before calling `render`, which depends on
     * both. It returns the header bar, which holds the section whose secondary view becomes
     * `body`.
     */
    override fun build(host: Navigator): View {
        this.host = host
        this.kit = WidgetKit(host.getContext())
        val header = kit.createSection("Companies", MenuAction(host, 15), true)
        this.body = (header.secondary as LinearLayout)
        render()
        return (header.primary as HeaderBar)
    }

    /** Shows what the last read of the company list from Odoo reported. */
    fun renderSnapshot(diag: CompanyDiag?) {
        if (diag == null) {
            body.addView(kit.createFootnote(msg = "Not read from Odoo yet.", color = kit.colors.textSecondary))
            return
        }
        val note = diag.note
        val failed = diag.failed
        val error = diag.error
        val source = diag.source
        // Failure wins over count. When the read failed, the summary gives no count, and the error
        // text is appended only when it is not blank.
        val summary = if (failed) {
            "Companies: not read yet" + (if (!error.isBlank()) " ($error)" else "")
        } else {
            val count = diag.count
            // For 0 or 1 companies the source is added only when not blank, whereas for 2 or more
            // it is always appended. For example, a count of 3 with source "x" reads "Companies: 3
            // detected (source x)".
            if (count <= 1) {
                "Companies: $count detected" + (if (!source.isBlank()) " (source $source)" else "")
            } else {
                "Companies: $count detected (source $source)"
            }
        }
        body.addView(
            kit.createLabel(summary, 15.0f, kit.colors.textPrimary, true),
            kit.createLayoutParams(top = 8)
        )
        for (line in diag.lines()) {
            body.addView(kit.createFootnote(msg = line, color = kit.colors.textSecondary))
        }
        if (!note.isBlank()) {
            body.addView(kit.createFootnote(msg = note, color = kit.colors.textSecondary))
        }
        // The error is repeated here as a message row under the summary, but only on failure and
        // only when the error text is not blank.
        if (failed && !error.isBlank()) {
            body.addView(
                kit.createMessage("Could not read the companies: $error", true),
                kit.createLayoutParams(top = 6)
            )
        }
    }

    fun render() {
        // Drops every previous view, so each call rebuilds the page completely from current state
        // and fields.
        body.removeAllViews()
        body.addView(
            kit.createFootnote(
                msg = "Links this app opens (Odoo in the app, or your browser) carry the record's company. " + "Odoo's own mobile app is a different app: Quick Capture cannot choose its company for you."
                , color = kit.colors.textSecondary
            )
        )
        // The account is loaded before the profile is read. With no active state the profile stays
        // null and the single-company branch runs.
        val state = CompanyContext.activeState
        val profile: CompanyProfile?
        if (state != null) {
            state.loadAccount()
            profile = state.profile
        } else {
            profile = null
        }
        // The full set of choices is shown only when a state and profile exist and the profile has
        // more than one company; every other case falls to the explanatory branch at the end.
        if (state != null && profile != null && profile.hasMultipleCompanies()) {
            state.loadAccount()
            val selection = state.selection
            // Used below to leave the active company out of the per-company switches, since
            // searches and My day already include it.
            val activeId = state.activeCompanyId()
            body.addView(
                kit.createFootnote(
                    msg = "You work in " + profile.companies.size + " companies in Odoo. The company decides the new record's team, stages, currency and numbering, and which customers it may be linked to.",
                    color = kit.colors.textSecondary
                )
            )
            // A saved default that is no longer one of the user's companies counts as none.
            val defaultId = selection.defaultId.takeIf { profile.hasCompany(it) } ?: 0

            val defaultGroup = RowGroupView(
                8,
                host.getContext(),
                "Default company",
                "The company you mostly work in. Every new capture starts in it; you can pick another one for any record. " + "Odoo's own default for you: " + profile.displayName(profile.defaultId()) + "."
            )
            // The "ask me" row is checked exactly when the effective default is 0, which includes
            // a saved default that is no longer one of the profile's companies.
            defaultGroup.addRow(
                SettingsRow(
                    host.getContext(),
                    "No default - ask me",
                    "The app asks which company, until you choose one",
                    marker = if (defaultId == 0) CheckedFlag else UncheckedFlag,
                    onClick = QuickAction(state, 13, this)
                )
            )
            for (company in profile.orderedCompanies()) {
                val id = company.id
                val selected = id == defaultId
                val action = ActionRunner(state, company, this, 6)
                val label = CompanyLabels.labelFor(profile, id)
                // Indents sub-companies by one em space per level. An ancestor chain of two
                // entries gives depth 1 and one em space; a chain of one entry gives none.
                val depth = profile.ancestorChain(id).size - 1
                defaultGroup.addRow(
                    SettingsRow(
                        host.getContext(),
                        "\u2003".repeat(depth) + profile.displayName(id),
                        if (label.isBlank()) null else label,
                        marker = if (selected) CheckedFlag else UncheckedFlag,
                        onClick = ActionTask(6, action)
                    )
                )
            }
            body.addView(defaultGroup, kit.createLayoutParams(top = 16))

            kit.createHeader(body, "Ask which company")
            // One chip per `AskMode` value, with only the selection's current mode marked.
            body.addView(
                kit.createScrollActivate(
                    AskMode.values().map { mode ->
                        kit.createChip(mode.label, QuickAction(this, 8, mode), selection.askMode == mode)
                    }
                ),
                kit.createLayoutParams(top = 4)
            )
            body.addView(kit.createFootnote(msg = selection.askMode.description, color = kit.colors.textSecondary))

            kit.createHeader(body, "Find Records and duplicate checks")
            val searchIds = selection.searchIds
            // Counts as "all" when searching across companies and either no explicit list is
            // stored or the stored ids match the profile's ids as a set. So order is ignored: [3,
            // 1] equals [1, 3].
            val allSearched = selection.searchAcross &&
                (searchIds == null || searchIds.toSet() == profile.companyIds().toSet())
            body.addView(
                kit.createScrollActivate(
                    listOf(
                        kit.createChip("Select all companies", CompanyAction(this, profile, 0), allSearched),
                        kit.createChip("Active company only", PageAction(this, 0), !selection.searchAcross)
                    )
                ),
                kit.createLayoutParams(top = 4, bottom = 4)
            )
            body.addView(
                kit.createSwitch(
                    "All my companies",
                    "Off = only the company above. Results show their company.",
                    selection.searchAcross,
                    PageCallback(this, 0)
                )
            )
            // The per-company switches appear only in cross-company mode. A null id list is
            // treated as every company, so each switch starts on.
            if (selection.searchAcross) {
                val ids = selection.searchIds ?: profile.companyIds()
                for (company in profile.orderedCompanies().filter { it.id != activeId }) {
                    body.addView(
                        kit.createSwitch(company.label, "", ids.contains(company.id), CompanyToggle(this, profile, company, 0))
                    )
                }
            }

            kit.createHeader(body, "My day and Plan include")
            // A null My day list likewise means all companies. The "Active company only" chip is
            // marked only when the list is exactly the active id.
            val myDayIds = selection.myDayCompanyIds ?: profile.companyIds()
            body.addView(
                kit.createScrollActivate(
                    listOf(
                        kit.createChip(
                            "Select all companies",
                            PageAction(this, 1),
                            myDayIds.toSet() == profile.companyIds().toSet()
                        ),
                        kit.createChip(
                            "Active company only",
                            IndexAction(this, activeId, 0),
                            myDayIds.toSet() == setOf(activeId)
                        )
                    )
                ),
                kit.createLayoutParams(top = 4, bottom = 4)
            )
            for (company in profile.orderedCompanies().filter { it.id != activeId }) {
                body.addView(
                    kit.createSwitch(company.label, "", myDayIds.contains(company.id), CompanyToggle(this, profile, company, 1))
                )
            }

            kit.createHeader(body, "Automatic company")
            body.addView(
                kit.createFootnote(
                    msg = "The app picks the company for you, tells you why, and you can always change it. Order: a shortcut set to a company, your rules below, the company the contact already belongs to, the company you used last.",
                    color = kit.colors.textSecondary
                )
            )
            body.addView(
                kit.createSwitch(
                    "Use the contact's company",
                    "If the person is already in Odoo under a company, use it",
                    selection.useContactCompany,
                    PageCallback(this, 3)
                )
            )
            body.addView(
                kit.createSwitch(
                    "Contacts belong to the chosen company",
                    "Off = a new contact is shared by all companies (Odoo's own default)",
                    selection.contactsFollowCompany,
                    PageCallback(this, 4)
                )
            )
            // Each rule becomes a card with its kind, pattern, target company and any note from
            // `CompanySupport.ruleNote`, plus an on/off switch and move and delete buttons.
            selection.rules.forEachIndexed { index, rule ->
                val ruleCount = selection.rules.size
                val card = kit.createCard(kit.colors.surface)
                card.addView(kit.createLabel(rule.kind.label + ": " + rule.pattern, 15.0f, kit.colors.textPrimary, true))
                val ruleNote = CompanySupport.ruleNote(rule, profile)
                card.addView(
                    kit.createLabel(
                        "-> " + profile.displayName(rule.companyId) + (if (ruleNote != null) "  ($ruleNote)" else ""),
                        13.0f,
                        kit.colors.textSecondary,
                        false
                    )
                )
                val switchRow = kit.createRow()
                switchRow.addView(
                    kit.createSwitch(if (rule.enabled) "On" else "Off", "", rule.enabled, ToggleHandler(this, 6, rule)),
                    kit.createLayoutParams(width = 0, weight = null)
                )
                card.addView(switchRow)
                val buttons = kit.createRow()
                // "Up" is left out for the first rule and "Down" for the last, so a single rule
                // shows only "Delete".
                if (index > 0) {
                    buttons.addView(
                        kit.createButton("Up", false, true, IndexAction(this, index, 1)),
                        kit.createLayoutParams(end = 8)
                    )
                }
                if (index < ruleCount - 1) {
                    buttons.addView(
                        kit.createButton("Down", false, true, IndexAction(this, index, 2)),
                        kit.createLayoutParams(end = 8)
                    )
                }
                buttons.addView(kit.createButton("Delete", false, true, QuickAction(this, 11, rule)))
                card.addView(buttons, kit.createLayoutParams(top = 4))
                body.addView(card, kit.createLayoutParams(top = 6))
            }

            val ruleCard = kit.createCard(kit.colors.surface)
            ruleCard.addView(kit.createLabel("New rule", 15.0f, kit.colors.textPrimary, true))
            ruleCard.addView(
                kit.createFootnote(
                    msg = "If the capture matches this, the company is chosen automatically.",
                    color = kit.colors.textSecondary
                )
            )
            ruleCard.addView(
                kit.createScrollActivate(
                    RuleKind.values().map { kind ->
                        kit.createChip(kind.label, QuickAction(this, 9, kind), kind == newRuleKind)
                    }
                ),
                kit.createLayoutParams(top = 4)
            )
            // The input is refilled from `newRulePattern` because the rebuild created a new view;
            // the text-change callback keeps the field in step as the user types.
            val patternInput = kit.createInput(newRuleKind.hint)
            patternInput.setText(newRulePattern)
            patternInput.contentDescription = "What to look for: " + newRuleKind.label
            kit.onTextChanged(patternInput, PageCallback(this, 1))
            ruleCard.addView(patternInput, kit.createLayoutParams(top = 6))
            ruleCard.addView(
                kit.createLabel("Company", 13.0f, kit.colors.textSecondary, false),
                kit.createLayoutParams(top = 8)
            )
            // One company chip per company; the one whose id equals `newRuleCompanyId` is marked,
            // so with the initial 0 none is.
            ruleCard.addView(
                kit.createScrollActivate(
                    profile.orderedCompanies().map { company ->
                        kit.createChip(company.label, QuickAction(this, 10, company), newRuleCompanyId == company.id)
                    }
                ),
                kit.createLayoutParams(top = 4)
            )
            if (newRuleError.length > 0) {
                ruleCard.addView(kit.createMessage(newRuleError, true), kit.createLayoutParams(top = 6))
            }
            ruleCard.addView(
                kit.createButton("Add rule", true, true, CompanyAction(this, profile, 1)),
                kit.createLayoutParams(top = 8)
            )
            body.addView(ruleCard, kit.createLayoutParams(top = 10))

            val testCard = kit.createCard(kit.colors.surface)
            testCard.addView(kit.createLabel("Test your rules", 15.0f, kit.colors.textPrimary, true))
            val testInput = kit.createInput("Paste a message or an e-mail address")
            testInput.setText(testText)
            kit.onTextChanged(testInput, PageCallback(this, 2))
            testCard.addView(testInput, kit.createLayoutParams(top = 6))
            // This footnote starts empty. It is handed, together with the profile and selection,
            // to the "Which company?" button's action and placed below the button.
            val testResult = kit.createFootnote(msg = "", color = kit.colors.textSecondary)
            testCard.addView(
                kit.createButton("Which company?", false, true, MultiAction(this, testResult, profile, selection, 15)),
                kit.createLayoutParams(top = 6)
            )
            testCard.addView(testResult)
            body.addView(testCard, kit.createLayoutParams(top = 10))

            kit.createHeader(body, "Shortcuts")
            body.addView(
                kit.createFootnote(
                    msg = "Make a way of starting a capture always use one company.",
                    color = kit.colors.textSecondary
                )
            )
            // A shortcut with no binding reads as 0, which marks "No fixed company"; otherwise the
            // chip of the bound company is marked.
            for ((key, label) in CompanyContext.shortcuts) {
                val fixedId = selection.bindings[key] ?: 0
                body.addView(
                    kit.createLabel(label, 15.0f, kit.colors.textPrimary, true),
                    kit.createLayoutParams(top = 10)
                )
                val chips = ArrayList<TextView>()
                chips.add(kit.createChip("No fixed company", QuickAction(this, 12, key), fixedId == 0))
                for (company in profile.orderedCompanies()) {
                    chips.add(kit.createChip(company.label, ActionRunner(this, key, company, 5), fixedId == company.id))
                }
                body.addView(kit.createScrollActivate(chips), kit.createLayoutParams(top = 4))
            }

            kit.createHeader(body, "Company list")
            // A `fetchedAt` of 0 or less means the list was never fetched. Otherwise the age is
            // bucketed by minute, hour and day with whole-number division: 150000 ms gives "2 min
            // ago", 7200000 ms gives "2 h ago", and 59999 ms gives "just now".
            val updated = if (profile.fetchedAt > 0L) {
                val age = System.currentTimeMillis() - profile.fetchedAt
                val ago = if (age < 60000L) {
                    "just now"
                } else if (age < 3600000L) {
                    "${age / 60000} min ago"
                } else if (age < 86400000L) {
                    "${age / 3600000} h ago"
                } else {
                    "${age / 86400000} days ago"
                }
                "Updated $ago"
            } else {
                "Not updated yet"
            }
            body.addView(
                kit.createFootnote(
                    msg = updated + (if (CompanyRefresher.lastError.length > 0) ". Last problem: " + CompanyRefresher.lastError else "."),
                    color = kit.colors.textSecondary
                )
            )
            state.loadAccount()
            renderSnapshot(state.diagnostics)
            body.addView(
                kit.createButton(if (reading) "Reading\u2026" else "Refresh from Odoo", false, true, PageAction(this, 3)),
                kit.createLayoutParams(top = 6)
            )
            // Any status not starting with "Company list updated" is shown with the flag set to
            // true, as the read-failure and rule-error messages are.
            if (status.length > 0) {
                body.addView(
                    kit.createMessage(status, !status.startsWith("Company list updated")),
                    kit.createLayoutParams(top = 8)
                )
            }
        } else {
            // Diagnostics are still shown here, so a failed or partial read can be seen even when
            // the choices are hidden.
            val diag = if (state != null) {
                state.loadAccount()
                state.diagnostics
            } else {
                null
            }
            // A null count means no profile yet. A count of 0 or 1 gets the "ONE company" text; a
            // profile with several companies cannot reach this branch while a state exists.
            val companyCount = profile?.companies?.size
            body.addView(
                kit.createFootnote(
                    msg = if (companyCount != null && companyCount <= 1)
                        "Odoo gave this app ONE company for your user, so there is nothing to choose. This page shows the company choice when Odoo gives you more than one company."
                    else
                        "The app has not read your companies from Odoo yet, so the company choice is hidden.",
                    color = kit.colors.textSecondary
                )
            )
            renderSnapshot(diag)
            body.addView(
                kit.createButton(if (reading) "Reading\u2026" else "Refresh from Odoo", false, true, PageAction(this, 2)),
                kit.createLayoutParams(top = 12)
            )
            if (status.length > 0) {
                body.addView(
                    kit.createMessage(status, !status.startsWith("Company list updated")),
                    kit.createLayoutParams(top = 8)
                )
            }
        }
    }

    /**
     * The guard stops overlapping reads. The flag and an empty status are rendered first, so the
     * button shows "Reading…" before the coroutine is launched on the host's scope with a
     * `ScreenUpdateContinuation`.
     */
    fun refresh() {
        if (reading) return
        reading = true
        status = ""
        render()
        host.getScope().launch(block = ScreenUpdateContinuation(this, null, 10))
    }

    /**
     * The transform is applied only when an active state exists, yet the page is redrawn either
     * way, so the rows always reflect the stored selection.
     */
    fun onCompaniesChanged(transform: (CompanySelection) -> CompanySelection) {
        CompanyContext.activeState?.updateSelection(transform)
        render()
    }
}
