/*
 * Reads the phone's SIM cards from the Telecom and Telephony services and turns them into slot
 * labels and work-SIM warnings. It also builds the call card from a ContextSnapshot, makes short
 * SHA-1 keys for calls, parses compact JSON lookup replies, and formats money, durations and error
 * text. A picked recording is handed to a background task. getSimSlots, getCachedSims and
 * watchedSubscriptions all read SIMs through activeSims, and getCachedSims keeps the result in
 * simCache for up to a minute. Apart from simCache and defaultSubId, the object holds no state.
 */
package app.calls

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.widget.Toast
import app.capture.model.ApiException
import app.media.AttachVault
import app.odoo.model.Formatter
import app.odoo.sync.ContextSnapshot
import app.odoo.sync.CtxRecord
import app.odoo.sync.RecordKind
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object SimSupport {
    /**
     * Groups the phone-state and call-log permissions, but activeSims itself checks only
     * READ_PHONE_STATE.
     */
    val callPermissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG
    )

    @Volatile
    @JvmField
    var defaultSubId: Int = -1

    // Last SIM list read from Telecom, with the time it was read.
    @Volatile
    var simCache: Pair<Long, List<SimInfo>>? = null

    // Subscription ids of the phone's SIM cards, or empty when there are fewer than two.
    fun getSimSlots(context: Context): List<Int> {
        // Negative ids are dropped, and below API 30 every id is -1, so there the result is empty.
        // For example, SIMs with ids 1 and 2 give [1, 2], while a single SIM gives [].
        val slots = activeSims(context).map { it.subscriptionId }.filter { it >= 0 }
        return if (slots.size >= 2) slots else emptyList()
    }

    // "SIM n" label for a subscription id, only when at least two SIMs are followed.
    fun simLabelForId(simMode: String, simAccounts: Set<String>, sims: List<SimInfo>, subId: Int): String? {
        if (subId < 0) return null
        // In "selected" mode only the chosen accounts count toward the two-SIM test, but the
        // lookup below searches every SIM, so an unchosen SIM can still be labelled.
        val considered = if (simMode == "selected" && simAccounts.isNotEmpty())
            sims.filter { it.accountId in simAccounts } else sims
        if (considered.size < 2) return null
        // The label comes from slotIndex, not from the subscription id; an unknown slot (-1) gives
        // null.
        val sim = sims.firstOrNull { it.subscriptionId == subId } ?: return null
        val slot = sim.slotIndex
        return if (slot >= 0) "SIM ${slot + 1}" else null
    }

    /**
     * Returns null when fewer than two SIMs are considered and "SIM ?" when nothing matches or the
     * slot is unknown; an account with slotIndex 1 gives "SIM 2".
     */
    fun simLabelForNumber(context: Context, settings: CallSettings, number: String?): String? {
        val simMode = settings.simMode
        val simAccounts = settings.simAccounts.toSet()

        // Goes through the cache, so a SIM added or removed can take up to 60 seconds to show
        // here.
        val allSims = getCachedSims(context)
        val sims = if (simMode == "selected" && simAccounts.isNotEmpty()) {
            allSims.filter { it.accountId in simAccounts }
        } else {
            allSims
        }
        if (sims.size < 2) return null
        // The given value is matched against the phone account id of each SIM.
        val ownMatch = allSims.firstOrNull { sim ->
            !sim.accountId.isNullOrBlank() && number?.isNotBlank() == true
                && sim.accountId == number
        } ?: return "SIM ?"
        // slotIndex is 0-based; shown as "SIM 1"/"SIM 2".
        val slot = ownMatch.slotIndex
        return if (slot >= 0) "SIM ${slot + 1}" else "SIM ?"
    }

    fun getCachedSims(context: Context): List<SimInfo> {
        val now = System.currentTimeMillis()
        // The cache counts as fresh while it is less than 60 000 ms old; a clock set backwards
        // gives a negative age, which also keeps the cached list.
        simCache?.let { (ts, sims) ->
            if (now - ts < 60_000L) return sims
        }
        val sims = activeSims(context)
        // An empty list is cached too, for example when permission is missing, so the system is
        // asked again only after a minute.
        simCache = now to sims
        return sims
    }

    /**
     * Without READ_PHONE_STATE this returns empty, and any exception inside runCatching also
     * returns an empty list rather than failing the caller.
     */
    fun activeSims(context: Context): List<SimInfo> {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        return runCatching {
            val tm = context.getSystemService(TelecomManager::class.java) ?: return emptyList()
            val telephonyManager = context.getSystemService(TelephonyManager::class.java)
            val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)

            tm.callCapablePhoneAccounts.mapNotNull { handle ->
                val account = runCatching { tm.getPhoneAccount(handle) }.getOrNull()
                    ?: return@mapNotNull null
                // Only SIM-backed phone accounts are kept; other call-capable accounts are
                // skipped.
                if (!account.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) return@mapNotNull null
                // getSubscriptionId(PhoneAccountHandle) is only called from API 30; older devices
                // get -1 for both the id and the slot.
                val subId = if (Build.VERSION.SDK_INT >= 30) {
                    runCatching {
                        telephonyManager?.getSubscriptionId(handle) ?: -1
                    }.getOrDefault(-1)
                } else {
                    -1
                }
                // The slot is looked up only for a known subscription, and a SIM that is not
                // active gives -1.
                val slotIndex = if (subId >= 0) {
                    runCatching {
                        subscriptionManager?.getActiveSubscriptionInfo(subId)
                            ?.simSlotIndex ?: -1
                    }.getOrDefault(-1)
                } else {
                    -1
                }
                // The list is sorted by slot and then by label, so SIMs with an unknown slot (-1)
                // come first.
                SimInfo(
                    slotIndex = slotIndex,
                    subscriptionId = subId,
                    accountId = handle.id,
                    label = account.label?.toString().orEmpty()
                )
            }.sortedWith(compareBy({ it.slotIndex }, { it.label }))
        }.getOrDefault(emptyList())
    }

    // Subscription ids of the followed SIMs when the user chose specific ones, else null.
    fun watchedSubscriptions(context: Context, settings: CallSettings): List<Int>? {
        val accounts = settings.simAccounts
        if (settings.simMode == "selected" && accounts.isNotEmpty()) {
            // Gives null instead of an empty list when none of the chosen accounts is present or
            // their ids cannot be read.
            val ids = activeSims(context)
                .filter { it.accountId in accounts && it.subscriptionId >= 0 }
                .map { it.subscriptionId }
            if (ids.isNotEmpty()) return ids
        }
        return null
    }

    fun checkWorkSim(
        simMode: String,
        simAccounts: Set<String>,
        sims: List<SimInfo>,
        simChosen: Boolean,
        simGuard: Boolean
    ): StatusMessage? {
        // The checks run in order: the guard is off or there are no SIMs; then a chosen SIM is
        // missing (flag false); then several SIMs exist with none chosen (flag true). For example,
        // chosen {A} with SIMs [B, C] gives the missing-SIM message.
        if (!simGuard || sims.isEmpty()) return null
        if (simMode == "selected" && simAccounts.isNotEmpty()) {
            val missing = simAccounts.filter { aid -> sims.none { it.accountId == aid } }
            if (missing.isNotEmpty()) return StatusMessage(
                flag = false,
                "A SIM you chose to follow was not found on this phone. Calls on it are paused until you choose again.",
                0
            )
        }
        if (sims.size > 1 && !simChosen) return StatusMessage(
            flag = true,
            "This phone has two SIM cards. Which one is for work? Calls on the other one stay private.",
            0
        )
        return null
    }

    /**
     * Only partners matched by phone or email count as the contact; the first one wins.
     */
    fun buildCallContact(number: String, ctx: ContextSnapshot, localAloneRecords: List<CtxRecord>, loading: Boolean): CallCardData {
        val uid = ctx.uid
        val records = ctx.records
        val matchedPartners = ctx.partners.filter {
            "phone" in it.matchedBy || "email" in it.matchedBy }
        val contactRecord = matchedPartners.firstOrNull()
        // The card shows both the matched contact and its parent company.
        val parent = ctx.partners.firstOrNull { "parent" in it.matchedBy }
        // Without a matched contact, fall back to the partner of the first record that has one.
        val contactPartnerId = contactRecord?.id
            ?: records.firstOrNull { it.partnerId > 0 }?.partnerId ?: 0
        val contactName = contactRecord?.title
            ?: records.firstOrNull { it.partnerName.isNotBlank() }?.partnerName ?: ""
        val parentName = parent?.title ?: contactRecord?.companyName ?: ""
        // A company name equal to the contact name is hidden, ignoring case, so "Acme" with "acme"
        // shows no company.
        val parentCompany = if (parentName.equals(contactName, ignoreCase = true)) "" else parentName

        val relevantKinds = listOf(RecordKind.LEAD, RecordKind.APPLICANT, RecordKind.TICKET, RecordKind.TASK, RecordKind.QUOTE)
        val relevantRecords = records.filter { it.kind in relevantKinds }
        // Prefer records assigned to the current user, unless that leaves none.
        val filteredRecords = if (uid <= 0) relevantRecords else
            relevantRecords.filter { it.assigneeIds.isEmpty() || uid in it.assigneeIds }.ifEmpty { relevantRecords }
        val openRec = filteredRecords.filter { it.open }
        // Local records join only the past list. distinctBy keeps the first record for each key,
        // so a server record wins over a local one with the same key.
        val rawPast = filteredRecords.filter { !it.open } + localAloneRecords
        val distinctPast = rawPast.distinctBy { it.recordKey() }
        // Filtered again because the local records skipped the assignee filter above.
        val filteredPast = if (uid <= 0) distinctPast else
            distinctPast.filter { it.assigneeIds.isEmpty() || uid in it.assigneeIds }.ifEmpty { distinctPast }

        // Highest priority comes first, then the earliest deadline by string order; a blank
        // deadline sorts as "9999", after any dated record.
        val recentOpen = openRec.sortedWith(compareByDescending<CtxRecord> { it.priority }.thenBy { it.deadline.ifBlank { "9999" } })
        // Newest write date first, with creation time breaking ties; only the first 8 go on the
        // card.
        val sortedPast = filteredPast.sortedWith(compareByDescending<CtxRecord> { it.writeDate }.thenByDescending { it.createdAt })

        val companies = ctx.companiesSeen
        val otherCompany = ctx.otherCompany

        val activities = ctx.activities

        val offline = ctx.offline

        return CallCardData(
            number = number,
            contactName = contactName,
            contactCompany = parentCompany,
            partnerId = contactPartnerId,
            current = recentOpen,
            past = sortedPast.take(8),
            activities = activities,
            pastLoading = loading,
            companiesSeen = companies,
            otherCompany = otherCompany,
            offline = offline,
            asOf = ctx.asOf,
            ambiguous = ctx.ambiguous.isNotEmpty(),
            unavailable = ctx.kinds.values.filter { !it.available }.map { it.kind }.toSet(),
            uid = uid,
            problems = ctx.problems
        )
    }

    // callKey + separator + first 4 hex chars of the SHA-1 of the content.
    fun makeCallToken(callKey: String, separator: String?, content: String): String {
        // The content is encoded as UTF-8 by toByteArray, and 4 hex characters keep only 16 bits
        // of the digest.
        val digest = MessageDigest.getInstance("SHA-1").digest(content.toByteArray())
        val hash = digest.joinToString("") { "%02x".format(it) }.take(4)
        return "$callKey$separator$hash"
    }

    // "c" + first 9 hex chars of the SHA-1 of the normalized number and the time in seconds.
    fun hashCallKey(timestamp: Long, number: String?): String {
        val normalized = PhoneNumbers.normalizeNumber(number)
        // Milliseconds are cut to whole seconds, so 5 500 ms and 5 900 ms for the same number give
        // the same key.
        val input = "$normalized|${timestamp / 1000}"
        val digest = MessageDigest.getInstance("SHA-1").digest(input.toByteArray())
        // 9 hex characters keep 36 bits of the digest.
        val hash = digest.joinToString("") { "%02x".format(it) }.take(9)
        return "c$hash"
    }

    fun parseRecordBatch(obj: JSONObject): LookupResult {
        // A missing "m" gives no matches, but "st" is required: a missing key or unknown enum name
        // throws.
        val matchesArray = obj.optJSONArray("m") ?: JSONArray()
        val phone = obj.optString("num")
        val status = LookupStatus.valueOf(obj.getString("st"))
        // Each match is parsed alone, and one that fails to parse is dropped without affecting the
        // others.
        val matches = (0 until matchesArray.length()).mapNotNull { i ->
            runCatching {
                parsePartnerRecord(matchesArray.getJSONObject(i))
            }.getOrNull()
        }
        return LookupResult(phone, status, matches)
    }

    fun parsePartnerRecord(obj: JSONObject): LookupMatch {
        // "k" and "id" are required and throw when missing; the other keys fall back to "", 0 or
        // false.
        val status = ResultKind.valueOf(obj.getString("k"))
        val id = obj.getInt("id")
        val name = obj.optString("n")
        val title = obj.optString("t")
        val stage = obj.optString("s")
        // JSONObject.isNull is true for both an absent key and an explicit null, so both give a
        // null revenue.
        val revenue = if (obj.isNull("r")) null else obj.optDouble("r")
        val currency = obj.optString("c")
        val owner = obj.optString("o")
        val priority = obj.optInt("p")
        val activityType = obj.optString("na")
        val lastNote = obj.optString("ln")
        // Records count as open unless "open" is present and false.
        val isOpen = obj.optBoolean("open", true)
        val writeDate = obj.optString("w")
        val viaParentCompany = obj.optBoolean("vc", false)
        val companyId = obj.optInt("co", 0)
        val companyName = obj.optString("cn")
        return LookupMatch(status, id, name, title, stage, revenue, currency, owner,
            priority, activityType, lastNote, isOpen, writeDate, viaParentCompany, companyId, companyName)
    }

    // Plural name shown for an Odoo model.
    fun modelLabel(model: String): String {
        return when (model) {
            "res.partner" -> "contacts"
            "hr.applicant" -> "applicants"
            "mail.activity" -> "activities"
            "project.task" -> "tasks"
            "mail.message" -> "notes"
            "crm.lead" -> "leads"
            "helpdesk.ticket" -> "tickets"
            else -> model
        }
    }

    fun formatCurrency(v: Double, currency: String): String {
        // Known currencies use their own symbol, position and decimals.
        val info = Formatter.currencies[currency.trim().uppercase(Locale.ROOT)]
            ?: Formatter.currencies[currency.trim()]
        if (info != null) {
            val formatted = Formatter.formatFloat(v, info.decimals)
            return if (info.symbolAfter) formatted + "\u00A0" + info.symbol else info.symbol + "\u00A0" + formatted
        }
        // The fallback works from rounded cents. For |v| < 1000, the whole part is the cents
        // truncated toward zero and the cents are shown; larger amounts are rounded to whole
        // units. USD 12.5 gives "$ 12.50", and 1234.56 gives "$ 1,235".
        val cents = Math.round(v * 100)
        val rounded = if (kotlin.math.abs(v) < 1000) cents / 100 else Math.round(v)
        val fraction = (cents % 100) / 100.0
        val fractional = kotlin.math.abs(fraction) > 0.004 && kotlin.math.abs(v) < 1000
        // An empty currency code is shown as rupees.
        val symbol = when (currency.uppercase()) {
            "INR", "" -> "\u20B9"
            "USD" -> "$"
            "EUR" -> "\u20AC"
            "GBP" -> "\u00A3"
            "AED" -> "AED"
            else -> currency.uppercase()
        }
        val amount = if (symbol == "\u20B9") {
            // Indian grouping: last three digits, then groups of two.
            val neg = rounded < 0
            val digits = kotlin.math.abs(rounded).toString()
            val formatted = if (digits.length <= 3) digits else {
                val last3 = digits.takeLast(3)
                // 1234567 splits into "567" and "1234"; the reversed "4321" chunks to "43,21",
                // which reads back as "12,34", giving "12,34,567".
                val rest = digits.dropLast(3).reversed().chunked(2).joinToString(",").reversed()
                "$rest,$last3"
            }
            if (neg) "-$formatted" else formatted
        } else {
            String.format(Locale.US, "%,d", rounded)
        }
        // The absolute value of the fraction is used because the sign is already in the amount:
        // -12.5 gives cents -1250, whole part -12 and ".50".
        val decimals = if (fractional) String.format(Locale.US, ".%02d", Math.round(kotlin.math.abs(fraction) * 100)) else ""
        return "$symbol $amount$decimals"
    }

    @JvmStatic
    fun errorMessage(e: Exception): String {
        return if (e is ApiException) {
            // Network-type failures share one message. FIELD_INVALID adds up to 80 characters of
            // the server text, and any other code shows up to 120 characters, or "unknown problem"
            // when blank.
            when (e.normalizedCode()) {
                "TIMEOUT", "NETWORK", "HTTP" -> "Odoo did not answer"
                "ACCESS_DENIED" -> "your Odoo user is not allowed to read it (access rights)"
                "FIELD_INVALID" -> "a phone field is missing or cannot be searched in this Odoo (" + (e.message ?: "").take(80) + ")"
                "COMPANY_MISMATCH" -> "the selected company is not allowed for your user"
                "UNSUPPORTED_MODULE" -> "that Odoo app is not installed or not open to you"
                "MISSING_RECORD" -> "the record no longer exists"
                else -> (e.message ?: "").take(120).ifBlank { "unknown problem" }
            }
        } else {
            (e.message ?: "").take(120).ifBlank { "unknown problem" }
        }
    }

    // Takes the recording file the user picked and shares it on a background thread.
    fun shareRecording(activity: Activity, resultData: Intent?, onComplete: () -> Unit) {
        // Uses the intent's data URI, or else the clip only when it holds exactly one item.
        val uri = resultData?.data ?: resultData?.clipData
            ?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
        // Only content URIs are accepted; a missing URI or any other scheme ends here.
        if (uri == null || uri.scheme != "content") {
            toastThenCallback(activity, onComplete, "The phone did not provide a readable recording file.")
            return
        }
        // AttachVault is initialised with the activity before isAudioAllowed is asked.
        AttachVault.init(activity)
        if (!AttachVault.isAudioAllowed()) {
            toastThenCallback(activity, onComplete, "Recording audio is off. Turn it on in Calls settings, then choose the file again.")
            return
        }
        // Each early exit goes through toastThenCallback, so onComplete still runs when sharing
        // stops.
        if (!Settings.canDrawOverlays(activity)) {
            toastThenCallback(activity, onComplete,
                "Recording attachments need ‘Display over other apps’. Enable it in Android settings, then choose the file again.")
            return
        }
        val send = Intent(Intent.ACTION_SEND).apply { putExtra(Intent.EXTRA_STREAM, uri) }
        // The send runs off the calling thread. onComplete is left to TaskRunnable task 2.
        Thread(
            TaskRunnable(activity, send, onComplete, 2)
        ).start()
    }

    fun formatDuration(s: Int): String {
        // Negative input counts as 0. For example, 59 gives "59 s", 125 gives "2 min 5 s", and
        // 3725 gives "1 h 02 min", with seconds dropped at an hour or more.
        val seconds = s.coerceAtLeast(0)
        return if (seconds < 60) "$seconds s"
        else if (seconds < 3600) "${seconds / 60} min ${seconds % 60} s"
        else "${seconds / 3600} h ${"%02d".format(seconds % 3600 / 60)} min"
    }

    fun toastThenCallback(activity: Activity, onComplete: () -> Unit, msg: String) {
        // The callback runs right after show(), not when the toast disappears.
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        onComplete()
    }

    fun samePhoneNumber(a: String, b: String): Boolean {
        // If either text cannot be parsed the answer is false, even for two identical strings.
        val andA = PhoneNumbers.parseNumber(a) ?: return false
        val andB = PhoneNumbers.parseNumber(b) ?: return false
        return PhoneNumbers.isSameNumber(andA, andB)
    }
}

/** Tells the user [msg] in a long toast, then calls [onComplete] (the caller's release). */
fun Activity.showError(onComplete: () -> Unit, msg: String) = SimSupport.toastThenCallback(this, onComplete, msg)
