package app.ui

import app.rules.RuleValidator

/**
 * Each kind picks one screen action or value. The kinds no caller builds are in ScreenActions2.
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
        8 -> { screen.connectOdoo(null); Unit }
        9 -> { screen.openApp(); Unit }

        13 -> { screen.connectOdoo(null); Unit }
        14 -> { screen.openApp(); Unit }
        15 -> { screen.openApp(); Unit }
        16 -> { screen.connectOdoo(null); Unit }
        17 -> { screen.binding = null; Unit }
        18 -> { screen.openApp(); Unit }
        19 -> { screen.close(); Unit }
        20 -> { screen.onClearClicked(); Unit }
        // Marks the flow busy before saving. Kind 27 saves without setting it.
        22 -> { screen.flowBusy = true; screen.saveEntry(); Unit }
        23 -> { screen.openApp(); Unit }
        24 -> { screen.close(); Unit }
        27 -> { screen.saveEntry(); Unit }
        else -> throw IllegalArgumentException("kind $kind")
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
