/*
 * Maps server rows into CtxRecord display entries, reading every value through a JsonFieldMap by a
 * logical key such as "name" or "stage". buildPartner handles contacts. buildRecord builds a base
 * shared by all other kinds (ids, stage, partner, company, priority tier, tags, match reasons),
 * specializes it per RecordKind, then passes every result through an archiving step. The helpers
 * format amounts, trim timestamps to dates and join description parts while dropping empty ones.
 * Both builders read "id" with getInt, so a row without an integer id throws a JSONException.
 */
package app.util

import app.calls.SimSupport
import app.odoo.sync.CtxRecord
import app.odoo.sync.JsonFieldMap
import app.odoo.sync.RecordKind
import org.json.JSONObject

// Tiny format helpers used by the per-model builders below.
internal fun money(amount: Double?, currency: String) = amount?.let { SimSupport.formatCurrency(it, currency) } ?: ""

/**
 * Keeps the first ten characters, so a YYYY-MM-DD HH:MM:SS value becomes YYYY-MM-DD; shorter
 * strings come back unchanged.
 */
internal fun monthDay(iso: String) = iso.take(10)

// Record description: join non-empty parts with a middle dot.
internal fun join(vararg parts: String) = parts.filter { it.isNotEmpty() }.joinToString(" \u00b7 ")

/**
 * Contacts use their own id as partnerId and fall back to "(no name)" as title. They list the user
 * as assignee only when its name is non-empty.
 */
internal fun buildPartner(c: JsonFieldMap, row: JSONObject, by: Set<String>): CtxRecord {
    val company = c.getIdAndName("company", row)
    val parentRel = c.getIdAndName("parent", row)
    val parent = parentRel?.second ?: ""
    // Phone and mobile are merged without repeats: "123" and "456" give "123 / 456", while the
    // same number in both appears once.
    val phone = listOf(c.getText("phone", row), c.getText("mobile", row))
        .filter { it.isNotEmpty() }.distinct().joinToString(" / ")
    return CtxRecord(
        kind = RecordKind.PARTNER,
        model = c.modelName,
        id = row.getInt("id"),
        title = c.getText("name", row).ifEmpty { "(no name)" },
        subtitle = join(c.getText("function", row), parent, phone, c.getText("email", row)),
        partnerId = row.getInt("id"), companyId = company?.first ?: 0,
        companyName = company?.second ?: "",
        writeDate = c.getText("write", row),
        assignees = listOfNotNull(c.getIdAndName("user", row)?.second?.takeIf { it.isNotEmpty() }),
        matchedBy = by,
    )
}

internal fun buildRecord(k: RecordKind, r: JsonFieldMap, row: JSONObject, by: Set<String>): CtxRecord {
    val company = r.getIdAndName("company", row)
    val partnerRel = r.getIdAndName("partner", row)
    // Priority as a tier 0-3; 0 when missing or not a number.
    val stageRel = r.getIdAndName("stage", row)
    val stageName = stageRel?.second ?: ""
    val priority = r.getText("priority", row).trim().toIntOrNull()
    // Leads map any priority of 1 or more to tier 3 and everything else to 0. Other kinds are
    // clamped, so "5" gives 3 and "-1" gives 0.
    val tier = priority?.let {
        when (k) {
            RecordKind.LEAD -> if (it >= 1) 3 else 0
            else -> it.coerceIn(0, 3)
        }
    } ?: 0
    // The base title is empty; each branch below sets its own, and the fallback branch may set it
    // to an empty name.
    val base = CtxRecord(
        kind = k, model = r.modelName, id = row.getInt("id"), title = "",
        stage = stageName,
        partnerId = partnerRel?.first?.toInt() ?: 0,
        partnerName = partnerRel?.second ?: "",
        companyId = company?.first?.toInt() ?: 0,
        companyName = company?.second ?: "",
        priority = tier,
        writeDate = r.getText("write", row),
        tagIds = r.getIds("tags", row).map { it.toString() },
        matchedBy = by,
    )
    return when (k) {
        // Events are always open, with the start value as their deadline.
        RecordKind.EVENT -> base.copy(
            title = r.getText("name", row).ifEmpty { "Meeting" },
            // All-day events keep only the date part of the start.
            deadline = r.getText("start", row).let { if (r.getBoolean("allday", row) == true) monthDay(it) else it },
            open = true)
        // Tickets show stage and team, with the SLA value as their deadline.
        RecordKind.TICKET -> base.copy(
            title = r.getText("name", row).ifEmpty { "Ticket" },
            subtitle = join(stageName, r.getIdAndName("team", row)?.second ?: ""),
            deadline = r.getText("sla", row),
            // Open while "closed" is empty.
            open = r.getText("closed", row).isEmpty(),
            assignees = listOfNotNull(r.getIdAndName("user", row)?.second?.takeIf { it.isNotEmpty() }))
        RecordKind.APPLICANT -> {
            val status = r.getText("status", row)
            val job = r.getIdAndName("job", row)?.second ?: ""
            val recruiter = r.getIdAndName("user", row)?.second ?: ""
            // The name, or the subject when the name is empty, is joined with the job without
            // repeats. "X" and "Dev" give "X · Dev", and if both are empty the title is
            // "Applicant".
            base.copy(
                title = listOf(r.getText("name", row).ifEmpty { r.getText("subject", row) }, job)
                    .filter { it.isNotEmpty() }.distinct().joinToString(" \u00b7 ").ifEmpty { "Applicant" },
                subtitle = join(stageName, recruiter),
                state = status,
                assignees = listOfNotNull(r.getIdAndName("user", row)?.second?.takeIf { it.isNotEmpty() }),
                // Open while the status is empty or "ongoing".
                open = status.isEmpty() || status == "ongoing")
        }
        RecordKind.QUOTE -> {
            val state = r.getText("state", row)                     // draft | sent | sale ...
            val currency = r.getIdAndName("currency", row)?.second ?: ""
            val amount = r.getDouble("amount", row)
            // Known states get readable labels and any other state is shown raw; only draft and
            // sent quotations count as open.
            val stateLabel = when (state) {
                "sale" -> "Sales order"
                "sent" -> "Quotation sent"
                "draft" -> "Quotation"
                else -> state
            }
            base.copy(
                title = r.getText("name", row).ifEmpty { "Quotation" },
                subtitle = join(stateLabel, money(amount, currency)),
                deadline = r.getText("validity", row),
                amount = amount, currency = currency, state = state,
                open = state == "draft" || state == "sent")
        }
        // Payable while the residual is above zero (or unknown).
        RecordKind.INVOICE -> {
            // A null residual omits the amount part and leaves the invoice open. A residual of 0.0
            // closes it, yet the subtitle still shows the formatted zero followed by " unpaid".
            val currency = r.getIdAndName("currency", row)?.second ?: ""
            val residual = r.getDouble("residual", row)
            val payState = r.getText("pay", row)
            val dueTxt = r.getText("due", row)
            base.copy(
                title = r.getText("name", row).ifEmpty { "Invoice" },
                subtitle = join(residual?.let { money(it, currency) + " unpaid" } ?: "", if (dueTxt.isEmpty()) "" else "due $dueTxt"),
                deadline = r.getText("due", row),
                amount = residual, currency = currency, state = payState,
                open = (residual ?: 1.0) > 0.0)
        }
        RecordKind.LEAD -> {
            val partner = partnerRel?.second ?: ""
            // Open while the probability is below 100.
            val prob = r.getDouble("prob", row)
            // A zero or negative revenue becomes null, so both the amount and its money segment in
            // the subtitle disappear.
            val revenue = r.getDouble("revenue", row)?.takeIf { it > 0 }
            val currency = r.getIdAndName("currency", row)?.second ?: ""
            // Customer: first non-empty of contact, partner and partner name.
            val customer = listOf(
                r.getText("contact", row),
                partner,
                r.getText("partnerName", row),
            ).firstOrNull { it.isNotEmpty() } ?: ""
            // With no probability the lead counts as 0 and stays open, while 100 closes it. The
            // title falls back to the customer, then to "Lead".
            base.copy(
                title = r.getText("name", row).ifEmpty { customer.ifEmpty { "Lead" } },
                // Subtitle: customer, stage, revenue, salesperson.
                subtitle = join(customer, stageName,
                    money(revenue, currency), r.getIdAndName("user", row)?.second ?: ""),
                probability = prob, amount = revenue, currency = currency,
                assignees = listOfNotNull(r.getIdAndName("user", row)?.second?.takeIf { it.isNotEmpty() }),
                open = (prob ?: 0.0) < 100.0)
        }
        RecordKind.TASK -> {
            val state = r.getText("state", row)
            // A task is closed by either of the two terminal states or by a true isClosed flag; a
            // null flag does not close it.
            val isClosed = state in setOf("1_done", "1_canceled") || (r.getBoolean("isClosed", row) == true)
            // Tasks carry assignee ids rather than display names.
            val ids = r.getIds("assignees", row)
            base.copy(
                title = r.getText("name", row).ifEmpty { "Task" },
                subtitle = join(r.getIdAndName("project", row)?.second ?: "", stageName),
                deadline = r.getText("deadline", row),
                state = state, open = !isClosed, assigneeIds = ids)
        }
        else -> {
            // Other kinds take only the name as title, which may be empty, and keep the base's
            // remaining values.
            base.copy(title = r.getText("name", row))
        }
    }.let { built ->
        // Archived records (active = false) get an "Archived" note and are not actionable.
        if (r.getKey("active") != null && r.getBoolean("active", row) == false)
            // This step runs after every kind, events included. It acts only when the map defines
            // "active" and the row holds false. The record is then closed and "Archived" is
            // appended. An empty state becomes "archived", while an existing state stays.
            built.copy(subtitle = join(built.subtitle, "Archived"), open = false,
                state = built.state.ifEmpty { "archived" })
        else built
    }
}

/**
 * Object facade that forwards unchanged to the two top-level builders.
 */
object RecordMapper {
    internal fun partnerRecord(c: JsonFieldMap, row: JSONObject, by: Set<String>): CtxRecord = buildPartner(c, row, by)
    internal fun record(k: RecordKind, r: JsonFieldMap, row: JSONObject, by: Set<String>): CtxRecord = buildRecord(k, r, row, by)
}
