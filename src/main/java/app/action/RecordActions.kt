/*
 * One swipe action on a QuietScreen row, chosen by kind when invoked: 0 asks for a follow-up date,
 * 1 archives at once, and any other value asks before marking the record lost. Scheduling and
 * losing only open an AlertDialog and pass the user's choice on to DialogClickListener or
 * ItemClickHandler. Archiving launches a coroutine on the host scope and runs its request through
 * screen.runRecordAction, which redraws the list afterwards.
 */
package app.action

import android.app.AlertDialog
import android.widget.LinearLayout
import app.activity2.LeadRow
import app.calls.CallsRequest
import app.rules.formatRelativeDate
import app.ui.DialogClickListener
import app.ui.ItemClickHandler
import kotlinx.coroutines.launch
import java.time.LocalDate

internal class RecordActions(
    val screen: QuietScreen,
    val lead: LeadRow,
    val kind: Int,
) : () -> Unit {

    // Archive action; the swipe row is accepted but not used.
    constructor(screen: QuietScreen, lead: LeadRow, layout: LinearLayout) : this(screen, lead, 1)

    override fun invoke() {
        when (kind) {
            0 -> {
                val ctx = screen.host.context
                // Read once, so the labels and the listener count from the same base date.
                val today = LocalDate.now()
                // Day offsets paired with labels. The dialog items are built from this list in
                // order, and the list itself goes to the listener. For example, on a Monday "In 3
                // days" shows formatRelativeDate of Thursday against Monday.
                val options = listOf(
                    1 to "Tomorrow", 3 to "In 3 days",
                    7 to "In a week", 14 to "In 2 weeks",
                )
                AlertDialog.Builder(ctx)
                    .setTitle("Follow up with ${lead.partnerName.ifBlank { lead.contactName }}")
                    .setItems(
                        options.map { (days, label) ->
                            "$label (${formatRelativeDate(today.plusDays(days.toLong()), today)})"
                        }.toTypedArray(),
                        DialogClickListener(options, screen, lead, today, 1),
                    )
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            1 -> {
                val onArchived = LeadCallback(lead, 0)
                val request = CallsRequest(7)
                // runRecordAction suspends, so it is started in the host scope. A null progress
                // leaves the title unchanged until the success message.
                screen.host.scope.launch {
                    screen.runRecordAction(
                        null,
                        "Archived. You can restore it from Archived in Odoo.",
                        request,
                        onArchived,
                        lead,
                    )
                }
            }
            else -> {
                val ctx = screen.host.context
                AlertDialog.Builder(ctx)
                    .setTitle("Mark as lost?")
                    .setMessage(
                        "${lead.partnerName.ifBlank { lead.contactName }} will be marked " +
                            "lost in Odoo (like the web client's Lost button). You can " +
                            "restore it from Odoo.",
                    )
                    .setPositiveButton("Mark lost", ItemClickHandler(screen, 4, lead))
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }
    }
}
