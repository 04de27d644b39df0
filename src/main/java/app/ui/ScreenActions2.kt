package app.ui

import app.capture.model.OdooModels
import app.company.CompanyState
import app.util.CanonicalFormatter

/**
 * ScreenActions' kinds that nothing builds (7, 10-12, 21, 25, 26, 28 and the else branch), moved
 * here as they were; several panel members they read (pendingDate, applyFormState, lookupResult,
 * autoSaver, accountKey, attachments, classifySource) exist nowhere yet.
 */
class ScreenActions2(
    private val screen: CaptureFormPanel,
    private val kind:  Int
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        7 -> {
            val contact = screen.contact
            val date = contact.pendingDate
            // A pending date, when set, replaces the contact's date before the form state is
            // applied.
            screen.applyFormState(if (date != null) contact.copy(date = date) else contact, true)
            Unit
        }
        10 -> screen.chatInfo.phone
        11 -> screen.chatInfo.phone
        // Uses the contact's phone, then the lookup result's number, and "" if neither is present.
        12 -> screen.contact.firstPhone().ifEmpty { screen.lookupResult?.phone?.number ?: "" }
        21 -> {
            screen.autoSaver?.search(screen.accountRef?.toMap() ?: emptyMap())
            Unit
        }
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
        26 -> { screen.updateContactState(); if (!screen.shouldConfirmExit()) screen.currentType.name = CanonicalFormatter.canonicalize(screen.accountKey); Unit }
        28 -> { screen.attachments.showCompanyPicker(CompanyState.NONE, ""); Unit }
        else -> screen.classifySource()
    }
}
