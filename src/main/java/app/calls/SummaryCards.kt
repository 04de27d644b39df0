package app.calls

import app.filter.OdooSummaryBuilder
import app.summary.CardId
import app.summary.CardResult
import app.summary.CardStatus
import org.json.JSONArray
import outbox.DraftUtils

// The summary cards ActionDispatcher kind 19 counts: the records of each Odoo app, read through
// the builder's client.

internal fun OdooSummaryBuilder.countCard(id: CardId, model: String, domain: JSONArray): CardResult =
    CardResult(id, CardStatus.OK, count = client.count(model, domain), updatedAt = clock())

/** Open leads. */
fun OdooSummaryBuilder.leads() = countCard(CardId.LEADS, "crm.lead", DraftUtils.jsonArray(DraftUtils.jsonArray("type", "=", "lead")))

/** Open opportunities. */
fun OdooSummaryBuilder.deals() = countCard(CardId.DEALS, "crm.lead", DraftUtils.jsonArray(DraftUtils.jsonArray("type", "=", "opportunity")))

fun OdooSummaryBuilder.contacts() = countCard(CardId.CONTACTS, "res.partner", JSONArray())

/** The user's activities. */
fun OdooSummaryBuilder.activities() = countCard(CardId.ACTIVITIES, "mail.activity", DraftUtils.jsonArray(DraftUtils.jsonArray("user_id", "=", userId)))

/** Confirmed sales orders. */
fun OdooSummaryBuilder.saleOrders() = countCard(CardId.SALE_ORDERS, "sale.order", DraftUtils.jsonArray(DraftUtils.jsonArray("state", "=", "sale")))

/** Customer invoices. */
fun OdooSummaryBuilder.invoices() = countCard(CardId.INVOICES, "account.move", DraftUtils.jsonArray(DraftUtils.jsonArray("move_type", "=", "out_invoice")))

fun OdooSummaryBuilder.tickets() = countCard(CardId.TICKETS, "helpdesk.ticket", JSONArray())

fun OdooSummaryBuilder.purchaseOrders() = countCard(CardId.PURCHASE_ORDERS, "purchase.order", JSONArray())

/** Vendor bills. */
fun OdooSummaryBuilder.vendorBills() = countCard(CardId.VENDOR_BILLS, "account.move", DraftUtils.jsonArray(DraftUtils.jsonArray("move_type", "=", "in_invoice")))

/** A card Odoo refused to count, with [message] saying so. */
fun OdooSummaryBuilder.noAccess(id: CardId, message: String) = CardResult(id, CardStatus.NO_ACCESS, message = message, updatedAt = clock())
