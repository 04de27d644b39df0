/*
 * Builds a snapshot of the Odoo records that match the phones and e-mail addresses in a ScreenKeys
 * search. loadRecords works in four rounds, each run through ParallelExecutor.invokeAll: per-kind
 * schema lookups, then partner and record searches by phone or e-mail, then records linked to the
 * matched partners, then activities, messages, users and tags for everything found. Results are
 * merged into CtxRecord maps keyed by record key, enriched, sorted and returned as a
 * ContextSnapshot. Tasks are given this instance, whose public helpers build domains, field lists
 * and sort orders. Its fetchOrLog stores per-tag failures in errorMessages, which loadRecords
 * clears at the start and reports at the end. User time zones live in a companion cache shared by
 * all instances.
 */
package app.odoo.sync

import app.calls.ActionDispatcher
import app.capture.model.OdooSearchHelper
import app.calls.HtmlSanitizer
import app.calls.PhoneNumbers
import core.RecordOrder
import app.odoo.sync.RecordSearch
import core.TagFetch
import format.Selector
import app.activity.htmlToText
import app.util.RecordMapper
import mapping.TaskDomains
import outbox.ErrorClassifier
import outbox.ErrorKind
import outbox.DraftUtils as OdooFormat
import app.capture.model.ApiException
import app.capture.model.TaskRunner as ParallelExecutor
import app.company.CompanyContext
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * limitSupplier yields a company id that is compared with the companies of the found records to
 * decide whether a company picker is shown. labels turns a company id into a display name when a
 * record carries none.
 */
class RecordSearcher(@JvmField val session: OdooRecordGateway, private val limitSupplier: () -> Int,
                     private val labels: (Int) -> String) {
    /**
     * Read once per loadRecords call, so every activity, snapshot and time-zone cache entry from
     * one load shares the same timestamp.
     */
    @JvmField val clock: () -> Long = { System.currentTimeMillis() }
    // Identifies the server, database and login that cached user time zones belong to
    private val companyKey: String = session.session.let { config ->
        CompanyContext.scopedKey(config.baseUrl + "|" + config.database + "|" + config.login) ?: ""
    }
    @JvmField val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
    /**
     * Failure texts keyed by task tag; written concurrently by fetchOrLog from parallel tasks,
     * hence the concurrent map.
     */
    private val errorMessages = ConcurrentHashMap<String, String>()
    /** [errorMessages] as the schema read of ActivityDraft 11 writes a model's failure there. */
    val errors: MutableMap<String, String> get() = errorMessages
    /**
     * Status per tag, keyed like errorMessages: "ERROR no access" for NEEDS_USER failures,
     * otherwise "ERROR " followed by the API error code.
     */
    private val errorStatuses = ConcurrentHashMap<String, String>()

    /**
     * Returns immediately, with no server call, when the search keys are empty; otherwise every
     * round waits for its parallel tasks before the next round starts.
     */
    fun loadRecords(schema: ScreenKeys, set: Set<RecordKind>, limit: Int): ContextSnapshot {
        // The template in the snapshot is the search without its source, and this stripped copy is
        // used for all matching below.
        val keys = schema.copy(packageName = "")
        val now = clock()
        if (keys.isEmpty) return ContextSnapshot(keys, asOf = now, offline = false, uid = limit)
        // Partner and activity schemas are always requested, because partner matching and activity
        // loading need them even when the caller did not ask for those kinds.
        val searchKinds = set + RecordKind.PARTNER + RecordKind.ACTIVITY
        // Cleared before any task runs, so the failures returned at the end belong only to this
        // load.
        errorMessages.clear()
        val kinds = searchKinds.toList()
        val schemaTasks = kinds.map { kind -> ActionDispatcher(kind, 16, this) }
        // zip pairs each schema result with its kind by position; a null result means the kind is
        // unavailable and gets its not-installed message.
        val kindInfosMap: Map<RecordKind, Any?> = kinds.zip(ParallelExecutor.invokeAll(schemaTasks, true)).toMap()
        val infoMap = LinkedHashMap<RecordKind, KindInfo>()
        for ((kind, info) in kindInfosMap) {
            infoMap[kind] = KindInfo(kind, info != null, false, if (info == null) notInstalledMessage(kind) else "")
        }
        // Each phone yields an exact pattern, a pattern on its last 10 digits and, for some numbers, on its last 7
        val phoneNormDomainTokens = ArrayList<Pair<String, PhoneToken>>()
        // Example: digits 4915112345678 with a country code give the exact pattern, "%5112345678%"
        // from the last 10 digits, and, because the first digit 4 is outside 6 to 9, a local
        // pattern "%2345678%".
        for (token in keys.phones) {
            val key = token.key
            val exact = Pair(PhoneNumbers.toSearchPattern(key), token)
            val tail = Pair("%" + key.national.takeLast(10) + "%", token)
            val digits = key.national
            val local = if (key.e164 != null && digits.length >= 10) {
                if (digits.first() !in '6'..'9') "%" + digits.takeLast(7) + "%" else null
            } else null
            phoneNormDomainTokens.addAll(listOfNotNull(exact, tail, if (local != null) Pair(local, token) else null))
        }
        val emails = keys.emails
        // Null when the partner schema lookup returned null, in which case no partner matches or
        // related partners are produced.
        val partnerModel = kindInfosMap[RecordKind.PARTNER] as JsonFieldMap?
        val partnerPhoneOrEmailTasks = ArrayList<() -> Any?>()
        // The partner search is added first so its result is always at index 0 of the results.
        partnerPhoneOrEmailTasks.add(RecordQuery(partnerModel, this, phoneNormDomainTokens, emails))
        // Only these four kinds are searched directly by phone or e-mail; quotes, invoices and
        // events are reached only through matched partners.
        val matchedOtherKinds = listOf(RecordKind.LEAD, RecordKind.APPLICANT, RecordKind.TICKET, RecordKind.TASK)
            .filter { kind -> searchKinds.contains(kind) }
        for (kind in matchedOtherKinds) {
            partnerPhoneOrEmailTasks.add(RecordSearch(kindInfosMap, kind, this, phoneNormDomainTokens, emails, 5))
        }
        val phoneMatchedPartnerTasks = ParallelExecutor.invokeAll(partnerPhoneOrEmailTasks, true)
        // The server domain uses wildcard patterns, so rows are checked again locally, and each
        // kept partner is tagged with whether phone or e-mail matched.
        val partnerArr = phoneMatchedPartnerTasks[0] as? JSONArray
        val matchedPartners: List<Pair<JSONObject, Set<String>>> =
            if (partnerArr != null) matchByPhoneOrEmail(partnerArr, partnerModel!!, keys) else emptyList()

        val dedupedPartnerJsonObjects = matchedPartners.map { it.first }.toMutableList()
        // Skips the partner result at index 0 and keeps only per-kind results (CtxAction).
        val partnerTasks = phoneMatchedPartnerTasks.drop(1).filterIsInstance<CtxAction>()
        // Ids of the matched partners themselves, followed by the ids of their parents and up to
        // 30 of their children.
        val labeledParentIds = matchedPartners.map { it.first.getInt("id") }
        val labeledParentIds1: List<Int> = if (partnerModel != null)
            dedupedPartnerJsonObjects.mapNotNull { partner -> partnerModel.getIdAndName("parent", partner)?.first }
        else emptyList()
        val labeledChildIds: List<Int> = if (partnerModel != null)
            dedupedPartnerJsonObjects.flatMap { partner -> partnerModel.getIds("children", partner) }.take(30)
        else emptyList()
        val relatedPartnerIds = (labeledParentIds + labeledParentIds1 + labeledChildIds).distinct()
        val relatedRecordTasks = ArrayList<() -> Any?>()
        if (relatedPartnerIds.isNotEmpty()) {
            val ids = JSONArray(relatedPartnerIds)
            // Records of each requested, installed kind are then searched by partner id, covering
            // the matched partners and their parents and children.
            for (kind in listOf(RecordKind.LEAD, RecordKind.APPLICANT, RecordKind.TICKET, RecordKind.TASK,
                    RecordKind.QUOTE, RecordKind.INVOICE, RecordKind.EVENT)) {
                if (searchKinds.contains(kind)) {
                    val info = kindInfosMap[kind] as JsonFieldMap? ?: continue
                    relatedRecordTasks.add(RecordSearch(this, kind, info, ids))
                }
            }
            // Parents and children that were not matched directly are read separately, so they can
            // be shown as related partners.
            val missingPartnerIds = (labeledParentIds1 + labeledChildIds).distinct()
                .filter { id -> !labeledParentIds.contains(id) }
            if (partnerModel != null && missingPartnerIds.isNotEmpty()) {
                relatedRecordTasks.add(ExtraQuery(this, partnerModel, ArrayList(missingPartnerIds), 1))
            }
        }
        // runAll is skipped when there are no matched partners or no installed kinds to search.
        val relatedRecordResults: List<Any?> = if (relatedRecordTasks.isEmpty()) emptyList()
        else ParallelExecutor.invokeAll(relatedRecordTasks, true)

        val relatedActivityTask = relatedRecordResults.filterIsInstance<CtxAction>()
        // The first Pair in this round's results holds the related partner rows.
        val relatedPair = relatedRecordResults.firstOrNull { it is Pair<*, *> } as Pair<*, *>?
        val relatedPartnersJsonArray = relatedPair?.second as JSONArray?
        val baseRecords = ArrayList<CtxRecord>()
        if (partnerModel != null) {
            for ((partner, matched) in matchedPartners) {
                baseRecords.add(RecordMapper.partnerRecord(partnerModel, partner, matched))
            }
            if (relatedPartnersJsonArray != null) {
                for (i in 0 until relatedPartnersJsonArray.length()) {
                    val partner = relatedPartnersJsonArray.getJSONObject(i)
                    // A related partner whose id is one of the parent ids is tagged "parent",
                    // otherwise "child"; a partner that is both is tagged "parent".
                    baseRecords.add(RecordMapper.partnerRecord(partnerModel, partner,
                        setOf(if (labeledParentIds1.contains(partner.getInt("id"))) "parent" else "child")))
                }
            }
        }
        // Keyed by record key and keeps insertion order, so direct matches come before records
        // found only through partners.
        val existingRecords = LinkedHashMap<String, CtxRecord>()
        // Kinds whose search failed in either round are marked unavailable, overwriting the info
        // from the schema round.
        val failedKinds = partnerTasks.filter { it.failed }.map { it.kind } +
            relatedActivityTask.filter { it.failed }.map { it.kind }
        for (kind in failedKinds.toSet()) {
            infoMap[kind] = KindInfo(kind, false, false, notInstalledMessage(kind))
        }
        for (recordSearch in partnerTasks) {
            val rows = recordSearch.rows
            val info = recordSearch.schema
            val kind = recordSearch.kind
            for ((partnerJson, partnerMatchSet) in matchByPhoneOrEmail(rows, info, keys)) {
                mergeInto(existingRecords, RecordMapper.record(kind, info, partnerJson, partnerMatchSet))
            }
            // Every returned row is merged; a row count above 15 only marks the kind as having
            // more.
            if (recordSearch.rows.length() > 15) {
                infoMap[kind] = (infoMap[kind] ?: KindInfo(kind)).copy(hasMore = true)
            }
        }
        for (linked in relatedActivityTask) {
            val kind = linked.kind
            // At most 15 linked rows per kind are merged, each tagged as found through a partner.
            for (i in 0 until minOf(linked.rows.length(), 15)) {
                mergeInto(existingRecords, RecordMapper.record(kind, linked.schema, linked.rows.getJSONObject(i),
                    setOf("partner")))
            }
            if (linked.hasMore) {
                infoMap[kind] = (infoMap[kind] ?: KindInfo(kind)).copy(hasMore = true)
            }
        }

        // Distinct record ids per model, invoices excluded, for the activity and message queries.
        val partnerProps = existingRecords.values
            .filter { it.kind != RecordKind.INVOICE }
            .groupBy { it.model }
            .mapValues { (_, group) -> group.map { it.id }.distinct() }
        // User ids collected from all merged records, passed to the ActionDispatcher task below.
        val activityIds = existingRecords.values.flatMap { it.assigneeIds }.distinct()
        val activityModel = kindInfosMap[RecordKind.ACTIVITY] as JsonFieldMap?
        val recordSearchTasks = ArrayList<() -> Any?>()
        if (partnerProps.isNotEmpty() && activityModel != null) {
            recordSearchTasks.add(ActivityQuery(this, activityModel, LinkedHashMap(partnerProps), 1))
        }
        if (partnerProps.isNotEmpty()) recordSearchTasks.add(MessageQuery(this, LinkedHashMap(partnerProps), 1))
        if (activityIds.isNotEmpty()) recordSearchTasks.add(ActionDispatcher(this, 17, activityIds))
        // Distinct tag ids per model, at most 100; only models with an entry in
        // TagModels.byModel() get a TagFetch.
        val groupedStuff = existingRecords.values
            .filter { it.tagIds.isNotEmpty() }
            .groupBy { it.model }
            .mapValues { (_, group) -> group.flatMap { it.tagIds }.distinct().take(100) }
        for ((key, value) in groupedStuff) {
            val remoteKey = OdooCaptureFields.tagModels[key]
            if (remoteKey != null) recordSearchTasks.add(TagFetch(key, this, remoteKey, value))
        }
        val batchedRecordSearch: List<Any?> = if (recordSearchTasks.isEmpty()) emptyList()
        else ParallelExecutor.invokeAll(recordSearchTasks, true)

        val userMap = HashMap<Int, String>()
        // Results of this round are told apart by the first element of their Pair: "users",
        // "acts", "msgs" and "tags:" plus a model.
        val userArr = findArrayByKey("users", batchedRecordSearch)
        if (userArr != null) {
            for (idx in 0 until userArr.length()) {
                val user = userArr.getJSONObject(idx)
                userMap[user.getInt("id")] = user.optString("name")
            }
        }
        val activities = ArrayList<CtxActivity>()
        val actArr = findArrayByKey("acts", batchedRecordSearch)
        if (actArr != null) {
            for (idx in 0 until actArr.length()) {
                val act = actArr.getJSONObject(idx)
                val userAccessible = activityModel!!.getIdAndName("user", act)
                val resModelActivityList = activityModel.getText("resModel", act)
                val resIdKey = activityModel.getKey("resId")
                // The owning record is found by model and res id joined with a colon; when the
                // schema has no resId mapping, the field name res_id is used.
                val record = existingRecords[resModelActivityList + ":" + act.optInt(resIdKey ?: "res_id")]
                val mId = act.getInt("id")
                val mModel = activityModel.getText("resModel", act)
                val resIdKeyAccessible = activityModel.getKey("resId") ?: "res_id"
                val mResId = act.optInt(resIdKeyAccessible)
                // When the activity has no record name, the name of the owning record is used, or
                // an empty string when no owning record was found.
                val mResName = activityModel.getText("resName", act).ifEmpty { record?.title ?: "" }
                val mSummary = activityModel.getText("summary", act)
                val mType = activityModel.getIdAndName("type", act)?.second ?: ""
                val mDeadline = activityModel.getText("deadline", act)
                val mUserName = userAccessible?.second ?: ""
                val mUserId = userAccessible?.first ?: 0
                // Company comes from the owning record, and is 0 when no owning record was found.
                val mCompanyId = record?.companyId ?: 0
                val mState = activityModel.getText("state", act)
                val mCategory = activityModel.getText("category", act)
                val mIcon = activityModel.getText("icon", act)
                val mNoteHeader = activityModel.getText("note", act)
                // A blank note or the literal text "false" gives an empty note; otherwise the HTML
                // is converted to plain text and truncated to 300 characters.
                val mNote = if (!mNoteHeader.isNullOrBlank() && mNoteHeader != "false")
                    OdooFormat.truncate(300, htmlToText(mNoteHeader)) else ""
                // Only an explicit false makes the activity read-only; a missing value counts as
                // writable.
                val mCanWrite = activityModel.getBoolean("canWrite", act) != false
                activities.add(CtxActivity(
                    mId, mModel, mResId, mResName, mSummary, mType, mDeadline, mUserName, mUserId,
                    mCompanyId, mState, mCategory, mIcon, mNote, canWrite = mCanWrite, readAt = now
                ))
            }
        }
        if (activities.isNotEmpty()) {
            val userIds = activities.map { it.userId }.filter { it > 0 }.distinct()
            // Time zones are looked up again once they are older than six hours
            val staleOrMissing = userIds.filter { uid ->
                val cached = tzCache["$companyKey|$uid"]
                // Six hours is 21,600,000 ms; an entry fetched seven hours before now, or never
                // fetched, is read again.
                cached == null || now - cached.second > 6 * 60 * 60 * 1000
            }
            if (staleOrMissing.isNotEmpty()) {
                // fetchOrNull turns a NEEDS_USER failure into null, leaving the cache as it was;
                // every other failure aborts the load.
                val usersArr = fetchOrNull { session.session.read("res.users", staleOrMissing, listOf("tz")) }
                if (usersArr != null) for (i in 0 until usersArr.length()) {
                    val mUser = usersArr.getJSONObject(i)
                    val key = "$companyKey|${mUser.getInt("id")}"
                    // A user without a time zone is cached as an empty string, so that user is not
                    // looked up again for six hours.
                    val tzName = mUser.optString("tz").let { v -> if (v == "false") null else v }
                    tzCache[key] = tzName.orEmpty() to now
                }
            }
            // Activities whose user has no cache entry keep their userTz unchanged.
            for (i in activities.indices) {
                val tz = tzCache["$companyKey|${activities[i].userId}"]
                if (tz != null) {
                    activities[i] = activities[i].copy(userTz = tz.first)
                }
            }
        }

        val msgMap = HashMap<String, String>()
        val msgArr = findArrayByKey("msgs", batchedRecordSearch)
        if (msgArr != null) {
            for (idx in 0 until msgArr.length()) {
                val msg = msgArr.getJSONObject(idx)
                // Messages are keyed by model and res id, so they line up with the record keys
                // used below.
                val key = msg.optString("model") + ":" + msg.optInt("res_id")
                // Only the first message per record is kept
                if (!msgMap.containsKey(key)) {
                    val text = HtmlSanitizer.toPlainText(140, msg.optString("body"))
                    // An empty excerpt is not stored, so a later message for the same record can
                    // still supply the text.
                    if (text.isNotEmpty()) msgMap[key] = text
                }
            }
        }
        // For each record key, the activity that is smallest under the two Selector comparators is
        // picked.
        val maxByRecord = activities.groupBy { it.resRef }
            .mapValues { (_, group) -> group.minWithOrNull(compareBy(Selector(22), Selector(21))) }
        val personalizedRecordList = ArrayList<CtxRecord>()
        for (ctxRecord in existingRecords.values) {
            val recordKey = ctxRecord.recordKey()
            var propList = ctxRecord.assignees
            val p0 = maxByRecord[recordKey]
            val tagsArr = findArrayByKey("tags:" + ctxRecord.model, batchedRecordSearch)
            val idNameActivityList: Map<Int, String> = if (tagsArr != null)
                (0 until tagsArr.length())
                    .map { idx -> tagsArr.getJSONObject(idx) }
                    .associate { json -> json.getInt("id") to json.optString("name") }
            else emptyMap()
            // Tag ids are turned into names from this model's tag result; unknown ids and blank
            // names are dropped, and at most 6 are kept.
            val tagList = ctxRecord.tagIds
                .mapNotNull { tag -> idNameActivityList[tag.toIntOrNull()]?.takeIf { !it.isBlank() } }
                .take(6)
            val activityDeadline = p0?.deadline ?: ""
            val activityDescription = if (p0 != null) {
                // Example: summary "Call" and user "Ann" give "Call - Ann"; with an empty summary
                // the activity type name is used, and empty parts are left out.
                val title = p0.summary.ifEmpty { p0.typeName }
                listOf(title, p0.userName).filter { v -> v.isNotEmpty() }.joinToString(" - ")
            } else ""
            val latestActivityMessage = msgMap[ctxRecord.recordKey()] ?: ""
            // User names already on the record take precedence; otherwise its user ids are
            // resolved through the users result.
            if (propList.isEmpty()) {
                propList = ctxRecord.assigneeIds.mapNotNull { id -> userMap[id] }
            }
            personalizedRecordList.add(ctxRecord.copy(assignees = propList, nextActivity = activityDeadline,
                nextActivityText = activityDescription, lastNote = latestActivityMessage, tags = tagList))
        }
        // Related partner records gain only their latest message; they get no activities or tags.
        val updatedRelatedRecords = baseRecords.map { relatedRecord ->
            relatedRecord.copy(lastNote = msgMap[relatedRecord.recordKey()] ?: "")
        }
        val c2list = sharedContacts(partnerModel, matchedPartners, keys)
        // Nested RecordOrder comparators end in RecordRelevance; the unpaid invoice list below
        // keeps this order.
        val allRecords = personalizedRecordList.sortedWith(
            RecordOrder(10, RecordOrder(9, RecordOrder(7, RecordOrder(8, RecordRelevance())))))
        val sortedUnpaidInvoices = ArrayList(allRecords.filter { it.kind == RecordKind.INVOICE && it.unpaid })
        val unpaidMessage = unpaidSummary(sortedUnpaidInvoices)
        // Related and found records with a positive company id give id-to-name pairs, and a later
        // record overwrites an earlier name for the same id.
        val companyPanel = limitSupplier()
        val companyMap = LinkedHashMap<Int, String>()
        for (record in updatedRelatedRecords + allRecords) {
            val companyId = record.companyId
            if (companyId > 0) {
                companyMap[companyId] = record.companyName.ifEmpty { labels(record.companyId) }
            }
        }
        // Example: supplier value 1 and companies {1, 3} show the picker; a supplier value of 0
        // never does.
        val showCompanyPicker = companyPanel > 0 && companyMap.keys.any { it != companyPanel }
        val secondarySortedRecords = updatedRelatedRecords.sortedWith(
            RecordOrder(12, RecordOrder(13, RecordOrder(11, this))))
        // Sorted so the order does not depend on which parallel task failed first.
        val failures = errorMessages.values.toList().sorted()
        return ContextSnapshot(keys, secondarySortedRecords, allRecords, activities, infoMap, c2list, now,
            false, limit, unpaidMessage, companyMap, showCompanyPicker, failures)
    }

    /**
     * Returns 0 when phone or e-mail matched, 1 when only a parent link matched, and 2 otherwise;
     * for example {"partner"} gives 2 and {"parent", "phone"} gives 0.
     */
    fun matchRank(record: CtxRecord): Int {
        val matched = record.matchedBy
        if (!matched.contains("phone") && !matched.contains("email")) {
            if (matched.contains("parent")) return 1
            return 2
        }
        return 0
    }

    // Phones and e-mails that are shared by at least two partners which are not parent, child or siblings
    fun sharedContacts(partnerModel: JsonFieldMap?, matches: List<Pair<JSONObject, Set<String>>>,
                       search: ScreenKeys): List<String> {
        if (partnerModel == null) return emptyList()
        // Maps keys prefixed with "p:" or "e:" to the partners holding that contact, in first-seen
        // order.
        val byContact = LinkedHashMap<String, MutableList<JSONObject>>()
        for (match in matches) {
            val partner = match.first
            val contacts = LinkedHashSet<String>()
            // For each searched phone, the first partner phone field that matches adds the
            // normalized raw phone once.
            for (token in search.phones) {
                val fields = phoneKeys(partnerModel)
                if (fields.isEmpty()) continue
                for (field in fields) {
                    val value = if (partner.has(field) && !partner.isNull(field)) partner.get(field) else null
                    val text = if (value != null && value != false && value !is JSONArray) value.toString().trim() else ""
                    if (PhoneNumbers.matchesNumber(token.key, text.ifEmpty { null })) {
                        contacts.add("p:" + PhoneNumbers.normalizeNumber(token.raw))
                        break
                    }
                }
            }
            val emailField = partnerModel.getKey("email")
            var email = ""
            if (emailField != null && partner.has(emailField) && !partner.isNull(emailField)) {
                val value = partner.get(emailField)
                if (value != false && value !is JSONArray) email = value.toString().trim()
            }
            val lower = email.lowercase()
            // The partner e-mail field may hold several addresses separated by commas, semicolons
            // or spaces, and each is compared ignoring case.
            for (address in search.emails) {
                if (lower.isNotEmpty()) {
                    val matched = address.equals(lower, ignoreCase = true) ||
                        lower.split(',', ';', ' ').any { part -> part.trim().equals(address, ignoreCase = true) }
                    if (matched) contacts.add("e:$address")
                }
            }
            for (contact in contacts) {
                byContact.getOrPut(contact) { ArrayList() }.add(partner)
            }
        }
        val shared = ArrayList<String>()
        for ((key, partners) in byContact) {
            // A contact is shared when some pair of its partners has neither partner as the
            // other's parent and no common parent; two partners without parents count as
            // unrelated.
            val unrelated = partners.size >= 2 && partners.any { first ->
                partners.any { second ->
                    if (first === second) return@any false
                    val firstParent = partnerModel.getIdAndName("parent", first)?.first
                    val secondParent = partnerModel.getIdAndName("parent", second)?.first
                    val firstId = first.getInt("id")
                    val secondId = second.getInt("id")
                    firstParent != secondId && secondParent != firstId &&
                        !(firstParent != null && firstParent == secondParent)
                }
            }
            // Drops the two-character prefix, leaving the phone or address itself.
            if (unrelated) shared.add(key.substring(2))
        }
        return shared
    }

    /**
     * Returns one OR domain over all phone and e-mail terms, or an empty array when there are no
     * terms.
     */
    fun partnerDomain(schema: JsonFieldMap, phones: ArrayList<Pair<String, PhoneToken>>, emails: List<String>): JSONArray {
        val terms = ArrayList<Any>()
        for (phone in phones) {
            for (field in phoneKeys(schema)) {
                // Each phone pattern is tried against every phone field with =ilike, so the
                // wildcards come from the pattern and case is ignored.
                terms.add(OdooFormat.jsonArray(field, "=ilike", phone.first))
            }
        }
        val sanitizedField = schema.getKey("phoneSanitized")
        if (sanitizedField != null) {
            // Last-10-digit suffixes of at least 7 digits are also matched as endings of the
            // sanitized phone field, for example "%5112345678".
            val suffixes = phones.map { it.second.key.national.takeLast(10) }.distinct().filter { it.length >= 7 }
            for (suffix in suffixes) {
                terms.add(OdooFormat.jsonArray(sanitizedField, "=like", "%$suffix"))
            }
        }
        val emailField = schema.getKey("email")
        if (emailField != null) {
            // Backslashes are escaped first so the escapes added for % and _ are not doubled; for
            // example a_b%@x.org becomes a\_b\%@x.org.
            for (email in emails) {
                // Wildcards in the address are matched literally
                terms.add(OdooFormat.jsonArray(emailField, "=ilike",
                    email.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")))
            }
        }
        val domain = JSONArray()
        if (terms.isNotEmpty()) {
            // Prefix notation needs one "|" fewer than the terms; three terms give ["|", "|", t1,
            // t2, t3].
            for (i in 0 until terms.size - 1) domain.put("|")
            for (term in terms) domain.put(term)
        }
        return domain
    }

    /**
     * A record already present keeps its fields and gains the union of both match sets; a new key
     * is inserted as is.
     */
    private fun mergeInto(m: LinkedHashMap<String, CtxRecord>, r: CtxRecord) {
        val key = r.recordKey()
        val e = m[r.recordKey()]
        m[key] = if (e != null) e.copy(matchedBy = e.matchedBy + r.matchedBy) else r
    }

    /**
     * Finds the first Pair whose first element equals the key and returns its second element as an
     * array, or null when no such Pair exists.
     */
    private fun findArrayByKey(key: String, results: List<Any?>): JSONArray? {
        val match = results.firstOrNull { it is Pair<*, *> && it.first == key } as Pair<*, *>?
        return match?.second as JSONArray?
    }

    /**
     * Only a failure classified as NEEDS_USER is turned into null; every other ApiException, and
     * any other exception, propagates to the caller.
     */
    fun fetchOrNull(task: () -> Any?): JSONArray? {
        val result = try {
            task()
        } catch (e: ApiException) {
            val kind = if (e.retryable) ErrorKind.RETRY_LATER
            else if (e.code == "LOCKED") ErrorKind.NEEDS_LOGIN
            else ErrorClassifier.classifyCode(e.code)
            if (kind != ErrorKind.NEEDS_USER) throw e
            null
        }
        return result as JSONArray?
    }

    /**
     * Message shown for a kind that is unavailable or whose search failed; kinds without their own
     * text use their label.
     */
    fun notInstalledMessage(kind: RecordKind): String = when (kind) {
        RecordKind.LEAD -> "CRM is not installed in this Odoo (or you may not read leads)"
        RecordKind.APPLICANT -> "Recruitment is not installed in this Odoo (or you may not read applicants)"
        RecordKind.TICKET -> "Helpdesk is not installed in this Odoo (or you may not read tickets)"
        RecordKind.TASK -> "Project is not installed in this Odoo (or you may not read tasks)"
        RecordKind.QUOTE -> "Sales is not installed in this Odoo (or you may not read quotations)"
        RecordKind.INVOICE -> "You may not read invoices"
        else -> kind.label + " are not available"
    }

    /**
     * Only tasks are narrowed further, through TaskDomains.open; every other kind gets no extra
     * domain.
     */
    fun extraDomain(kind: RecordKind, schema: JsonFieldMap): JSONArray? = when (kind) {
        RecordKind.TASK -> TaskDomains.open(schema)
        else -> null
    }

    /**
     * Example: a task schema mapping deadline to date_deadline gives "date_deadline asc, id asc",
     * and one without that mapping gives "id asc"; invoices and events give null when their date
     * field is unmapped.
     */
    fun sortOrder(kind: RecordKind, schema: JsonFieldMap): String? = when (kind) {
        RecordKind.TASK -> {
            val deadline = schema.getKey("deadline")
            listOfNotNull(if (deadline != null) "$deadline asc" else null, "id asc").joinToString(", ")
        }
        RecordKind.INVOICE -> schema.getKey("due")?.let { "$it asc, id asc" }
        RecordKind.EVENT -> schema.getKey("start")?.let { "$it asc, id asc" }
        else -> schema.getKey("write")?.let { "$it desc, id desc" }
    }

    /**
     * Phone and mobile field names present in the schema, with a duplicate mapping listed once.
     */
    private fun phoneKeys(schema: JsonFieldMap) =
        listOfNotNull(schema.getKey("phone"), schema.getKey("mobile")).distinct()

    /**
     * Per-kind logical field names resolved through the schema; any other kind reads every mapped
     * field plus id.
     */
    fun readFields(kind: RecordKind, schema: JsonFieldMap): List<String> = when (kind) {
        RecordKind.LEAD -> schema.keysOf("name", "contact", "partnerName", "partner", "email", "phone", "mobile",
            "stage", "revenue", "prob", "priority", "user", "currency", "company", "type", "write", "tags", "active")
        RecordKind.APPLICANT -> schema.keysOf("name", "subject", "partner", "email", "phone", "mobile", "job",
            "stage", "user", "priority", "company", "write", "status", "tags", "active")
        RecordKind.TICKET -> schema.keysOf("name", "partner", "partnerName", "email", "phone", "stage", "priority",
            "sla", "team", "user", "company", "write", "closed", "tags", "active")
        RecordKind.TASK -> schema.keysOf("name", "project", "stage", "priority", "deadline", "assignees", "partner",
            "phone", "email", "state", "isClosed", "company", "write", "tags", "active")
        RecordKind.QUOTE -> schema.keysOf("name", "partner", "state", "amount", "validity", "currency", "company",
            "write")
        RecordKind.INVOICE -> schema.keysOf("name", "partner", "pay", "residual", "total", "due", "state",
            "currency", "company", "type", "write")
        RecordKind.EVENT -> schema.keysOf("name", "start", "stop", "allday", "partners", "user")
        else -> (schema.keyMap.values + "id").distinct()
    }

    /**
     * Each currency's due total, counting a missing amount as 0, is formatted by Selector(20),
     * joined with " + " and followed by a count such as " unpaid (3 invoices)"; a single invoice
     * gives "(1 invoice)".
     */
    private fun unpaidSummary(records: ArrayList<CtxRecord>): String {
        if (records.isEmpty()) {
            return ""
        }
        val invoicesByCurrency = records.groupBy { it.currency }
        val totalAmounts = invoicesByCurrency.mapValues { (_, invoices) -> invoices.sumOf { it.amountDue ?: 0.0 } }
        val lhs = totalAmounts.entries.joinToString(" + ", transform = Selector(20))
        return lhs + " unpaid (" + records.size + " invoice" + (if (records.size != 1) "s" else "") + ")"
    }

    /**
     * Tags each row with "phone" and/or "email" by the same rules as sharedContacts, and drops
     * rows that match neither.
     */
    private fun matchByPhoneOrEmail(arr: JSONArray, schema: JsonFieldMap,
                                    search: ScreenKeys): ArrayList<Pair<JSONObject, Set<String>>> {
        val result = ArrayList<Pair<JSONObject, Set<String>>>()
        for (i in 0 until arr.length()) {
            val rec = arr.getJSONObject(i)
            val tags = LinkedHashSet<String>()
            val fields = phoneKeys(schema)
            if (fields.isNotEmpty()) {
                for (field in fields) {
                    val matched = search.phones.any { token ->
                        val value = if (rec.has(field) && !rec.isNull(field)) rec.get(field) else null
                        val text = if (value != null && value != false && value !is JSONArray) value.toString().trim() else ""
                        PhoneNumbers.matchesNumber(token.key, text.ifEmpty { null })
                    }
                    if (matched) {
                        tags.add("phone")
                        break
                    }
                }
            }
            val emailField = schema.getKey("email")
            var email = ""
            if (emailField != null && rec.has(emailField) && !rec.isNull(emailField)) {
                val value = rec.get(emailField)
                if (value != false && value !is JSONArray) email = value.toString().trim()
            }
            val lower = email.lowercase()
            if (lower.isNotEmpty()) {
                val matched = search.emails.any { token ->
                    token.equals(lower, ignoreCase = true) ||
                        lower.split(',', ';', ' ').any { item -> item.trim().equals(token, ignoreCase = true) }
                }
                if (matched) tags.add("email")
            }
            if (tags.isNotEmpty()) result.add(Pair(rec, tags))
        }
        return result
    }

    /**
     * Retryable and login failures are rethrown so the whole load stops; any other API failure is
     * recorded under the tag, and null is returned so the load continues without that data.
     */
    fun fetchOrLog(tag: String, task: () -> Any?): JSONArray? {
        try {
            return task() as JSONArray?
        } catch (e: ApiException) {
            val kind = if (e.retryable) ErrorKind.RETRY_LATER
            else if (e.code == "LOCKED") ErrorKind.NEEDS_LOGIN
            else ErrorClassifier.classifyCode(e.code)
            if (kind == ErrorKind.RETRY_LATER || kind == ErrorKind.NEEDS_LOGIN) throw e
            errorMessages[tag] = "Could not read " + OdooSearchHelper.modelLabel(tag) + " from Odoo: " + app.capture.model.OdooErrors.describeText(e)
            errorStatuses[tag] = if (kind == ErrorKind.NEEDS_USER) "ERROR no access" else "ERROR " + e.code
            return null
        }
    }

    companion object {
        // User time zones by "companyKey|userId", with the time they were fetched
        val tzCache = ConcurrentHashMap<String, Pair<String, Long>>()
        val RECORD_KINDS: Set<RecordKind> = setOf(RecordKind.LEAD, RecordKind.APPLICANT, RecordKind.TICKET,
            RecordKind.TASK, RecordKind.QUOTE, RecordKind.INVOICE, RecordKind.EVENT)
    }
}
