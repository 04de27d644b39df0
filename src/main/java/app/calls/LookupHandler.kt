/*
 * Looks up records for a phone number in two passes that share an entry in tasks.target, keyed by
 * the normalized number. The first pass (kind 0) searches leads, applicants, tickets, tasks and
 * quotes by phone and caches the result on that entry. Any other kind takes the card from the
 * first pass, removes the entry, collects matches for the linked partners and rebuilds the card.
 * If no first pass ran for that number, the follow-up returns an unchanged copy.
 */
package app.calls

import app.capture.model.ApiException
import app.capture.model.SessionManager
import app.core.Tasks
import app.odoo.sync.OdooRecordGateway
import app.odoo.sync.PhoneToken
import app.odoo.sync.RecordKind
import app.odoo.sync.RecordSearcher
import app.odoo.sync.SearchQuery
import outbox.ErrorClassifier
import outbox.ErrorKind

class LookupHandler(
    private val tasks: Tasks,
    private val kind: Int,
) : (Any) -> Any {
    override fun invoke(arg: Any): Any = when (kind) {
        0 -> {
            val number = arg as String
            val state = SessionManager.get()
            val gateway = OdooRecordGateway(state)
            val service = RecordSearcher(
                gateway,
                ModelCatalog(0),
                EntryState(2),
            )
            val phoneLabeler = ChatSender(state, 0)
            val cached = ChatEntry(service, gateway, phoneLabeler)
            tasks.target.put(PhoneNumbers.normalizeNumber(number), cached)
            // The entry is stored before parsing, so an unparseable number still leaves one
            // behind; the card then returns at once with no search.
            val phone = PhoneNumbers.parseNumber(number) ?: return CallCardData(
                65408,
                number,
                null,
            )
            val resolved = service.loadRecords(
                SearchQuery(
                    listOf(
                        PhoneToken(raw = PhoneNumbers.formatNumber(number), key = phone, header = true),
                    ),
                    emptyList(),
                ),
                set = setOf(
                    RecordKind.LEAD,
                    RecordKind.APPLICANT,
                    RecordKind.TICKET,
                    RecordKind.TASK,
                    RecordKind.QUOTE,
                ),
                limit = (phoneLabeler() as Number).toInt(),
            )
            cached.resultCache = resolved
            SimSupport.buildCallContact(number, resolved, emptyList(), true)
        }
        else -> {
            arg as CallCardData
            val rawNumber = arg.number
            // Removing the entry makes the follow-up one-shot: a second call for the same number
            // finds nothing and returns a copy.
            val cached = tasks.target.remove(PhoneNumbers.normalizeNumber(rawNumber)) ?: return arg.copy()
            val resolved = cached.resultCache ?: return arg.copy()
            val phone = PhoneNumbers.parseNumber(rawNumber) ?: return arg.copy()

            // Example: partners 4 and 7 plus records with partnerId 7 and 0 give [4, 7].
            val partnerIds = (
                resolved.partners.map { it.recordId } +
                    resolved.records.map { it.partnerId }
                ).filter { it > 0 }.distinct()

            val matches = try {
                cached.collectMatches(phone, partnerIds)
            } catch (t: ApiException) {
                // A retryable error counts as retry even when its code is LOCKED; only NEEDS_USER
                // becomes an empty match list, and every other kind is rethrown.
                val errorKind = when {
                    t.retryable -> ErrorKind.RETRY_LATER
                    t.code == "LOCKED" -> ErrorKind.NEEDS_LOGIN
                    else -> ErrorClassifier.classifyCode(t.code)
                }
                if (errorKind != ErrorKind.NEEDS_USER) throw t
                emptyList()
            }

            SimSupport.buildCallContact(rawNumber, resolved, matches, false)
        }
    }
}
