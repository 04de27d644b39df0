package app.ui

import app.capture.model.OdooModels
import app.companies.CompanyQuestion
import app.rules.RuleValidator
import app.util.CanonicalFormatter

/**
 * Each kind picks one screen action or value. Unknown kinds fall back to classifySource.
 */
class ScreenActions(
    private val screen: CaptureFormPanel,
    private val kind:  Int
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {

        0 -> screen.options

        1 -> screen.chatInfo

        2 -> screen.contact

        3 -> screen.getInputField().text.toString()

        4 -> (screen.capture)?.source ?: ""
        // Side-effect kinds return Unit so that every branch fits the Any? result.
        5 -> { screen.hideTop(); Unit }

        6 -> RuleValidator.getInstance(screen.context.applicationContext)
        7 -> {
            val contact = screen.contact
            val date = contact.dueCandidate
            // A pending date, when set, replaces the contact's date before the form state is
            // applied.
            screen.applyFormState(if (date != null) contact.copy(date = date) else contact, true)
            Unit
        }
        8 -> { screen.connectOdoo(null); Unit }
        9 -> { screen.openApp(); Unit }
        10 -> screen.chatInfo.phone
        11 -> screen.chatInfo.phone

        // Uses the contact's phone, then the lookup result's number, and "" if neither is present.
        12 -> screen.contact.firstPhone().ifEmpty { screen.lookupResult?.phone?.digits ?: "" }
        13 -> { screen.connectOdoo(null); Unit }
        14 -> { screen.openApp(); Unit }
        15 -> { screen.openApp(); Unit }
        16 -> { screen.connectOdoo(null); Unit }
        17 -> { screen.binding = null; Unit }
        18 -> { screen.openApp(); Unit }
        19 -> { screen.close(); Unit }
        20 -> { screen.onClearClicked(); Unit }
        21 -> {
            screen.autoSaver?.search(screen.accountRef?.toMap() ?: emptyMap())
            Unit
        }
        // Marks the flow busy before saving. Kind 27 saves without setting it.
        22 -> { screen.flowBusy = true; screen.saveEntry(); Unit }
        23 -> { screen.openApp(); Unit }
        24 -> { screen.close(); Unit }
        25 -> {
            // For screen captures without manual input, open the first suggested model if it is known.
            if (!screen.busy2 && !screen.finished) {
                val isScreen = (screen.capture)?.source == "Screen capture"
                if (isScreen) {
                    // Skips the suggestion when an account reference already has entries.
                    val hasAccount = (screen.accountRef?.count() ?: 0) > 0
                    if (!hasAccount) {
                        val options = screen.options
                        val activity = options.activity
                        // Input counts as manual if the activity is expanded, its form has user
                        // values, or manual entry is on.
                        val manual = (activity != null &&
                            (activity.expanded ||
                                (activity.editor as ActivityEditor?)?.form?.hasUserValues() == true)) ||
                            options.manualEntry
                        if (!manual) {
                            // The suggestion must differ from the chat name and match a known
                            // model id.
                            val suggestion = screen.contact.suggested.firstOrNull() as String?
                            if (suggestion != null && suggestion != screen.chatInfo.name &&
                                OdooModels.allModels().any { it.id == suggestion }
                            ) {
                                val chip = screen.chipMap[suggestion]
                                // Opens the model only if no chip is showing for it, so an open
                                // chip is not opened twice.
                                if (chip == null || chip.closed)
                                    screen.showItem(OdooModels.findModel(suggestion))
                            }
                        }
                    }
                }
            }
            Unit
        }
        // The canonical name is written only when leaving needs no confirmation.
        26 -> { screen.updateContactState(); if (!screen.shouldConfirmExit()) screen.currentType.name = CanonicalFormatter.canonicalize(screen.planState); Unit }
        27 -> { screen.saveEntry(); Unit }
        28 -> { screen.companyPicker.showQuestion(CompanyQuestion.NONE, ""); Unit }
        else -> screen.classifySource()
    }

    /** A record was picked in the duplicate warning (ActivityDraft 25): the form's action runs as handed over. */
    fun onPicked() { invoke() }

    /** The duplicate warning's "check again" (ToggleAction2 mode 0): the form's action runs as handed over. */
    fun run(): Any? = invoke()

    /** The Odoo model of the record type chosen in the capture form (ExistingRecordsView offers Update for it). */
    val selectedModel: ValueHolder get() = java.util.function.Supplier { screen.chatInfo.model }

    /** The form's setRecording(record, mode) as a function reference (BridgeFunction 0): binds a record as note or update. */
    @JvmField val callback: Any = BridgeFunction(2, screen, CaptureFormPanel::class.java, "setRecording", "setRecording(Lapp/odoo/sync/CtxRecord;Ljava/lang/Object;)V", 0, 0)
}
