package app.calls

import android.content.Context
import android.widget.EditText
import app.odoo.sync.CtxRecord
import app.capture.actions.ActionItem

/**
 * One of several small actions; [kind] selects which one runs and how
 * [host], [argument] and [model] are read.
 */
class ActionRunnable2(
    @JvmField val host: Any?,
    @JvmField val argument: Any?,
    @JvmField val model: Any?,
    @JvmField val kind: Int
) : Function0<Any?> {

    /**
     * The arguments are reordered to fit kind 1: the hit becomes host, the handler becomes
     * argument and the call becomes model.
     */
    constructor(handler: CallCardView, hit: CtxRecord, call: InCallModel) : this(hit, handler, call, 1)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val incoming = host as ActionItem
                val handler = argument as CallCardView
                val call = model as InCallModel
                val callerId = incoming.typeId
                // Without a record type, or without CallOverlayManager.contactsSync, nothing is opened. A missing
                // number is written as an empty string.
                if (callerId != null) {
                    val number = call.number ?: ""
                    val prefillText = "Phone: " + PhoneNumbers.formatNumber(number) + "\nCall: " + call.direction.label() + "\nSource: phone call"
                    if (CallOverlayManager.contactsSync != null) {
                        CallOverlayManager.contactsSync?.showShared(prefillText, null, "phone call", callerId)
                    }
                }
                Unit
            }
            1 -> {
                val handler = argument as CallCardView
                val hit = host as CtxRecord
                val call = model as InCallModel
                val number = call.number
                // Only the first five hit kinds have a popup form. Any other kind opens the record
                // directly below.
                val matchKind = when (hit.kind.ordinal) {
                    0 -> ResultKind.CONTACT
                    1 -> ResultKind.LEAD
                    2 -> ResultKind.APPLICANT
                    3 -> ResultKind.TICKET
                    4 -> ResultKind.TASK
                    else -> null
                }
                val record = if (matchKind != null) {
                    LookupMatch(matchKind, hit.id, hit.partnerName.ifBlank { hit.title }, hit.title, hit.stage, partnerId = hit.partnerId, companyId = hit.companyId, companyName = hit.companyName)
                } else {
                    null
                }
                if (record == null) {
                    // No popup for this kind of hit: open the record directly.
                    CallOverlayManager.contactsSync?.openRecord(hit.id, hit.model)
                } else {
                    val now = System.currentTimeMillis()
                    // Start and end are both set to now, so the entry has zero duration.
                    val entry = CallRecord(SimSupport.hashCallKey(now, number), call.number, call.direction, now, now, 0, false)
                    val result = LookupResult(number ?: "", LookupStatus.FOUND, listOf(record))
                    CallOverlayManager.showOverlay(handler.context, CallDetails(entry, result), true)
                }
                Unit
            }
            3 -> {
                val numberInput = host as EditText
                val match = argument as CallLogRow
                val nameInput = model as EditText
                numberInput.setText(match.number)
                nameInput.setText(match.cachedName)
                Unit
            }
            4 -> {
                val context = host as Context
                val entry = argument as CallRecord
                val result = model as LookupResult
                CallOverlayManager.showOverlay(context, CallDetails(entry, result), false)
                Unit
            }
            // The other kinds (D1's 10, 19, 24, 27 and those no caller builds) stand in
            // ActionRunnable3.
            else -> Unit
        }
    }
}
