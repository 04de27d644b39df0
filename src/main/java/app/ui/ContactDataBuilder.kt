package app.ui

import app.capture.model.ActionType

/**
 * Translates the capture form into an [OptionsBlock].
 */
class ContactDataBuilder(private val panel: CaptureFormPanel) {

    /** Builds the block from the form's current state. */
    fun toPayload(): OptionsBlock {
        val p = panel
        val h = p.accountRef?.headers ?: emptyMap()
        // The header key depends on the record type. A blank or missing value falls back to the
        // on-screen contact name.
        val contactName = when (p.chatInfo.id) {
            "lead" -> firstNonBlank(h, "contact_name")
            "contact" -> firstNonBlank(h, "name")
            else -> firstNonBlank(h, "partner_name")
        }.ifEmpty { p.contact.name }
        // A lead's company comes from partner_name, else from the screen.
        val company = if (p.chatInfo.id == "lead") {
            // Kinds other than lead always get an empty company.
            firstNonBlank(h, "partner_name")
        } else {
            ""
        }.ifEmpty { if (p.chatInfo.id == "lead") p.contact.company else "" }
        // hasCompany is true only for editable CREATE actions. Phone and email keys are tried in
        // order, and the first non-blank value wins over the screen's value.
        return OptionsBlock(
            actionKey = p.chatInfo.id,
            hasCompany = p.chatInfo.kind == ActionType.CREATE && p.chatInfo.editable,
            notes = p.getInputField().text.toString(),
            partnerName = contactName,
            phone = firstNonBlank(h, "phone", "partner_phone", "mobile")
                .ifEmpty { p.contact.firstPhone() },
            email = firstNonBlank(h, "email_from", "email", "partner_email")
                .ifEmpty { p.contact.firstEmail() },
            company = company,
            recordTitle = p.resolveTitle(),
            sourceApp = p.capture?.source.orEmpty(),
            originalRepository = p.accountRef?.getRepository(),
            sourceScreenAvailable = p.accountRef != null,
        )
    }

    /** The first of [keys] whose value is a string that is not empty once trimmed, else "". */
    fun firstNonBlank(map: Map<String, Any?>, vararg keys: String): String =
        keys.firstNotNullOfOrNull { k -> (map[k] as? String)?.trim()?.takeIf { it.isNotEmpty() } }.orEmpty()

    /** Shows a message on the form. */
    fun showError(msg: String) = panel.showNotice("message", msg)

    /** The panel's title line. */
    fun setTitle(text: String) = panel.setTitle(text)

    /** The capture panel itself (collapse / bring back). */
    val page: CaptureFormPanel get() = panel

    /** The same panel, as the match controller reads it. */
    val owner: CaptureFormPanel get() = panel

    /** The panel under the name the capture controller's host reads it by (bridge.service). */
    val service: CaptureFormPanel get() = panel
}
