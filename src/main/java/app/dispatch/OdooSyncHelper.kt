/*
 * Holds several unrelated roles in one class: [kind] records which role an instance plays, and
 * [target] holds the object it works on. The companion turns the values, tags and follow-up that
 * matched smart rules ask for into Odoo-ready values. It does this through an OdooLookup target,
 * and memoises every lookup in a RuleCache. The instance methods cover four groups: connection,
 * cookie, API key and encrypted navigation lists in a SecurePrefs target; cached company country
 * and preferences in a PrefsStore target; save submission with offline queuing through a
 * SaveDispatcher; and agenda, form, menu and latch callbacks. Each method casts [target] to the
 * type its role needs, so it may only be called on an instance built with that kind of target.
 */
@file:Suppress("UNCHECKED_CAST")

package app.dispatch

import android.content.Context
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.actions.BackgroundJob
import app.actions.CaptureTasks
import app.actions.LookupTasks
import app.actions.SaveOutcome
import app.actions.SaveStatus
import app.agenda.AgendaController
import app.agenda.DateSource
import app.agenda.MarkDoneTask
import app.agenda.RescheduleTask
import app.cache.RuleCache
import app.capture.model.ApiException
import app.capture.model.AuthMode
import app.capture.model.SessionManager as ClientHolder
import app.capture.model.ConnectionConfig
import app.capture.model.OdooErrors as ErrorTexts
import app.capture.model.FormTarget
import app.capture.model.IdNameRecord
import app.odoo.sync2.H
import com.synoria.capture.assist.CaptureRoute
import app.capture.model.OdooClient
import app.capture.model.CapturePlan as SaveRequest
import app.capture.model.SaveSteps
import app.draft.CaptureDraft
import app.form.FieldSpec
import app.form.FieldType
import app.form.FormSession
import storage.StoreCallbacks as MainState
import app.nav.NavEntries
import app.nav.NavEntry
import app.odoo.sync2.OdooAdapter as PrefsStore
import app.rules.CallingDefaults
import app.rules.RuleCapture as CaptureInput
import app.rules.Company
import app.rules.SmartPrefs.Companion as ConfigDefaults
import app.rules.ProposedFollowUp
import app.rules.RuleOutcome
import app.rules.ContactReviewer
import app.rules.FieldInfo
import app.rules.Notice
import app.rules.PhoneParser
import app.rules.ResolvedFollowUp
import app.rules.ResolvedTags
import app.rules.ResolvedValue
import app.rules.ConfigDefaults as RuleCapture
import app.rules.RuleRef
import app.rules.RuleFormatters
import app.rules.SmartPrefs
import app.rules.SmartRules
import app.rules.SmartRule
import app.rules.Validated
import app.rules.OdooActivityHelper
import app.rules.TagItem
import app.odoo.sync.AgendaItem
import app.session.Session
import app.form.PrefStore as SecurePrefs
import app.form.AppSettings as StoreEvents
import outbox.HistoryStore as CipherBox
import outbox.ErrorClassifier
import outbox.DraftUtils as OdooFormats
import outbox.ErrorKind as RetryAction
import app.ui.ActivityEvent
import app.ui.AgendaCallbacks
import app.ui.DoneCallback
import app.ui.CaptureFormPanel
import app.ui.FormScreen
import app.ui.FormViewModel
import app.ui.LabelSource
import app.ui.NumberField
import app.ui.currentText
import app.ui.RescheduleCallback
import app.util.AppContextHolder
import app.util.DateParser
import app.util.SmartPrefsFactory
import com.synoria.capture.service.OverlayService
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared implementation behind several callbacks and stores; [kind] tells which
 * role an instance plays and [target] holds the object it works on.
 */
class OdooSyncHelper : c1.b_2, androidx.lifecycle.y_2, x0.b_2, x2.a_2, f.z_2, g.b1_2, f.l_2, AgendaCallbacks,
    h2.g_2<Any?>, h2.f_2, h2.d, DateSource {

    /**
     * Role selector fixed at construction; only m() branches on it, where 22 means the target is a
     * CountDownLatch.
     */
    val kind: Int
    /**
     * The object the current role works on; every method casts it to the type it expects, so a
     * method called on an instance built for another role fails with a ClassCastException.
     */
    var target: Any? = null

    /**
     * General constructor: the caller supplies both the role and the object it acts on.
     */
    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Leaves target null, so any method that casts target fails until target is assigned.
     */
    constructor(kind: Int, unused: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 22 gets a CountDownLatch with a count of one, which the first of l(), m() or
     * onFailure() releases; any other kind gets an empty ConcurrentHashMap.
     */
    constructor(kind: Int) {
        this.kind = kind
        target = when (kind) {
            22 -> CountDownLatch(1)
            else -> ConcurrentHashMap<Any, Any>()
        }
    }

    /**
     * Builds the same kind-26 role as the Context constructor around a store the caller already
     * has, so the SecurePrefs methods below work on it.
     */
    internal constructor(store: SecurePrefs, state: MainState, events: StoreEvents) {
        kind = 26
        target = store
    }

    /**
     * Kind 19, with a target built from [view] by g0.g_2.
     */
    constructor(view: TextView) {
        kind = 19
        target = g0.g_2(view)
    }

    /** The saved connection's store (the private connection preferences). */
    constructor(context: Context) : this(26, SecurePrefs(context, 2))

    /** The transport's event store factory, over the schema of the database in [holder]'s context. */
    constructor(holder: b.a_2) : this(27, PrefsStore(holder))

    /**
     * Returns target without a cast, so callers pick the type themselves.
     */
    val store: Any? get() = target

    /** The saved connection under the name the Odoo health reading uses; null when none is saved. */
    fun activeProfile(): ConnectionConfig? = loadSession()

    /**
     * Static helpers; most take an OdooSyncHelper argument and cast that helper's target rather
     * than using an instance.
     */
    companion object {
        /** Calling defaults from the saved prefs, falling back to the company's country (cached for a day). */
        @JvmStatic
        fun buildCompanyInfo(helper: OdooSyncHelper, form: FormScreen?, locale: Locale, flags: Int): CallingDefaults {
            // Reads the clock once, so the cache age check and the timestamp stored with a freshly
            // fetched company agree.
            val now = System.currentTimeMillis()
            // A saved calling code is enough on its own: when it is non-empty, Odoo is never asked
            // for the company.
            val callingCode = helper.loadPrefs().callingCode
            // First accepts only a country saved within the last 86,400,000 ms, which is 24 hours.
            var company = helper.loadCachedCountry(now, 86400000L)
            // Fetches only when three things hold: there is no fresh cache, no saved calling code,
            // and a form is present. Example: cache two days old, callingCode "" and form
            // non-null, so Odoo is read and the result saved.
            if (company == null && callingCode.length == 0 && form != null) {
                try {
                    company = fetchCompanyInfo(ClientHolder.instance.client(), now)
                    if (company != null) {
                        helper.saveCountry(company)
                    } else {
                        company = null
                    }
                } catch (e: Exception) {
                    // On any failure, a saved country of any age is used instead: with maxAge
                    // Long.MAX_VALUE, now - at <= maxAge holds for every past timestamp.
                    company = helper.loadCachedCountry(now, Long.MAX_VALUE)
                }
            }
            // When no company was found, the company code, country name and currency are passed as
            // null, leaving only the saved code and the locale.
            return PhoneParser.resolve(callingCode, company?.code, company?.countryName, company?.currency, locale)
        }

        // Produces text for issue messages: an ApiException's message is used as it is, or "" when
        // null. Any other exception falls back to its class simple name, so an IOException with no
        // message yields "IOException".
        @JvmStatic
        fun errorMessage(e: Exception): String {
            if (e is ApiException) {
                return e.message ?: ""
            }
            return e.message ?: e.javaClass.simpleName
        }

        /** Resolves the values, tags and follow-up that the matching rules ask for against the Odoo model. */
        @JvmStatic
        fun buildRecord(
            helper: OdooSyncHelper,
            rules: ArrayList<*>,
            input: CaptureInput,
            model: String,
            typeLabel: String,
            cache: RuleCache,
            date: LocalDate,
        ): RuleCapture {
            // This helper's target must be an OdooLookup; it answers fieldsOf for field metadata
            // and findByName for records.
            val lookup = helper.target as OdooLookup
            // One map shared by every call that uses the same cache; the key prefixes "meta|",
            // "val|", "tag|", "act|" and "me" keep the kinds of entries apart.
            val memo = cache.entries
            // Evaluates the rules against the capture input; the outcome lists the values, tags
            // and follow-up the fired rules ask for, and which rule set each.
            val run = SmartRules.apply(rules, input)
            val notes = run.notes
            val tagRules = run.tagRules
            val followUp = run.followUp
            val values = run.values
            val tags = run.tags
            val matched = run.matched
            // No rule fired: the result has no matches, no values and an empty issue list.
            if (matched.isEmpty()) {
                return RuleCapture(emptyList<Any>(), emptyMap<Any, Any>(), null, null, notes, run.trace, emptyList<Any>())
            }
            val issues = ArrayList<Notice>()
            // Rules fired but asked for nothing, so the result is returned before any Odoo call is
            // made.
            if (values.isEmpty() && tags.isEmpty() && followUp == null) {
                return RuleCapture(matched, emptyMap<Any, Any>(), null, null, notes, run.trace, issues)
            }
            val fields: Map<String, FieldInfo>
            try {
                // Field metadata is fetched once per model and reused for every later capture
                // against the same cache.
                val metaKey = "meta|$model"
                fields = memo.getOrPut(metaKey) { lookup.fieldsOf(model) } as Map<String, FieldInfo>
            } catch (e: Exception) {
                // Makes sure no metadata entry for this model stays behind, so the next call asks
                // Odoo again.
                memo.remove("meta|$model")
                // Without metadata nothing can be checked, so values, tags and the follow-up are
                // all skipped and only this issue is reported.
                addIssue(issues, null, "could not read the $typeLabel fields from Odoo (${errorMessage(e)}), so no field was set.")
                return RuleCapture(matched, emptyMap<Any, Any>(), null, null, notes, run.trace, issues)
            }
            // The current user is computed once per cache. If that fails, a record with id 0 is
            // used instead, and a rule value of "me" then resolves to that record.
            val me: IdNameRecord = try {
                getOrCompute(cache, "me", CaptureTasks(6, helper)) as IdNameRecord
            } catch (e: Exception) {
                IdNameRecord(0, "")
            }
            // Insertion order keeps the resolved values in the order the rules produced them.
            val resolved = LinkedHashMap<String, ResolvedValue>()
            for ((key, value) in values) {
                // getValue throws when a value has no recorded setter, so every value key must
                // also appear in valueRules.
                val rule = run.valueRules.getValue(key)
                val field = fields[key]
                if (field == null) {
                    addIssue(issues, rule, "could not set \"$key\": your Odoo has no such $typeLabel field.")
                    continue
                }
                val label = field.label
                if (field.readOnly) {
                    addIssue(issues, rule, "could not set $label: the field is read-only.")
                    continue
                }
                // Conversion results, including their problems, are cached by model, field and raw
                // value. For example, "val|crm.lead|priority|urgent" is converted once, and each
                // later repeat reports the same problems without new lookups.
                val valueKey = "val|$model|$key|$value"
                val outcome = memo.getOrPut(valueKey) {
                    val problems = ArrayList<String>()
                    val converted = try {
                        helper.convertValue(field, value, me, date, problems)
                    } catch (e: Exception) {
                        problems.add(errorMessage(e))
                        null
                    }
                    // Stores an immutable copy of the problems, so the cached entry is not changed
                    // by later additions.
                    Pair(converted, problems.toList())
                } as Pair<Any?, List<String>>
                // Each problem is reported against the rule that set the value, one issue per
                // problem.
                for (problem in outcome.second) {
                    addIssue(issues, rule, "could not set $label: $problem.")
                }
                val converted = outcome.first
                // A null conversion means the field is left unset; the reason has already been
                // added as an issue above.
                if (converted != null) {
                    val ruleId = rule.id
                    // Builds display text. Lists are joined with ", ", records show their name,
                    // booleans show Yes or No, and datetimes use DATE_FORMAT. A selection key
                    // shows its label: "2" with choices ("2", "High") shows "High", and a key not
                    // among the choices shows itself.
                    val display = if (converted is List<*>) {
                        converted.joinToString(", ", transform = RuleFormatters(7))
                    } else if (converted is IdNameRecord) {
                        converted.name
                    } else if (converted is Boolean) {
                        if (converted) "Yes" else "No"
                    } else if (converted is LocalDateTime) {
                        OdooFormats.dateFormat.format(converted)
                    } else if (field.type == "selection") {
                        (field.selection as List<Pair<String, String>>).firstOrNull { it.first == converted.toString() }?.second ?: converted.toString()
                    } else {
                        converted.toString()
                    }
                    resolved[key] = ResolvedValue(converted, ruleId, label, display)
                }
            }
            val resolvedTags: ResolvedTags?
            if (tags.isNotEmpty()) {
                // Uses the first of tag_ids, category_id and categ_ids, in that order, that the
                // model has as a many2many field.
                val tagField = listOf("tag_ids", "category_id", "categ_ids").firstOrNull { fields[it]?.type == "many2many" }
                // The model has no usable tag field, so every requested tag becomes an issue and
                // no tag is set.
                if (tagField == null) {
                    for (tag in tags) {
                        addIssue(
                            issues,
                            tagRules[tag.lowercase(Locale.ROOT)],
                            "could not add the tag \"$tag\": $typeLabel has no tags in your Odoo.",
                        )
                    }
                    resolvedTags = null
                } else {
                    val found = ArrayList<TagItem>()
                    for (tag in tags) {
                        // tagRules is keyed by lowercased tag, so a tag written "VIP" or "vip"
                        // finds the same rule.
                        val rule = tagRules[tag.lowercase(Locale.ROOT)]
                        val relation = fields.getValue(tagField).relation
                        // Tag lookups are cached by relation model and lowercased tag; the pair
                        // holds the found record, or null, and an error text, or null.
                        val lookedUp = getOrCompute(
                            cache,
                            "tag|" + relation + "|" + tag.lowercase(Locale.ROOT),
                            LookupTasks(helper, fields, tagField, tag, 5),
                        ) as Pair<Any?, Any?>
                        val error = lookedUp.second
                        if (error != null) {
                            addIssue(issues, rule, "could not add the tag \"$tag\": $error")
                        } else {
                            val record = lookedUp.first
                            if (record != null) {
                                // A tag with no known rule gets an empty rule id.
                                found.add(TagItem(rule?.id ?: "", record as IdNameRecord))
                            } else {
                                // A tag missing from Odoo is only reported; nothing here creates
                                // records.
                                addIssue(
                                    issues,
                                    rule,
                                    "could not add the tag \"$tag\": it does not exist in Odoo (tags are never created automatically).",
                                )
                            }
                        }
                    }
                    // When no tag resolved, the result carries null rather than an empty tag list.
                    resolvedTags = if (found.isNotEmpty()) ResolvedTags(tagField, found) else null
                }
            } else {
                resolvedTags = null
            }
            val resolvedFollowUp: ResolvedFollowUp?
            if (followUp != null) {
                val plan = followUp.plan
                val ruleId = followUp.id
                val ruleName = followUp.name
                // Held in a var because, when the summary is empty, it is replaced by the name
                // Odoo gives the activity type.
                var typeName = plan.activityType
                val activityType: IdNameRecord?
                if (typeName.length > 0) {
                    val typeKey = "act|" + typeName.lowercase(Locale.ROOT)
                    // Activity types are cached by lowercased name. The Boolean is true only when
                    // the lookup threw; a null record with false means the type does not exist.
                    val lookedUp = memo.getOrPut(typeKey) {
                        try {
                            Pair(lookup.findByName("mail.activity.type", plan.activityType), false)
                        } catch (e: Exception) {
                            Pair(null, true)
                        }
                    } as Pair<IdNameRecord?, Boolean>
                    // Distinguishes a failed lookup from a type Odoo does not have; both leave
                    // activityType null, so Odoo's default type applies.
                    if (lookedUp.second) {
                        issues.add(Notice(ruleId, ruleName, "could not look up the activity type \"$typeName\"."))
                        activityType = null
                    } else {
                        activityType = lookedUp.first
                        if (activityType == null) {
                            issues.add(
                                Notice(
                                    ruleId,
                                    ruleName,
                                    "the activity type \"$typeName\" does not exist in Odoo; the follow-up uses Odoo's default type.",
                                )
                            )
                        }
                    }
                } else {
                    activityType = null
                }
                val days = plan.days
                // The due date counts plan.days from the capture date: with days 3, it falls three
                // days after [date].
                val dueDate = date.plusDays(days.toLong())
                var summary = plan.summary
                // Summary fallback order: the rule's summary, then Odoo's name for the activity
                // type, then the name the rule gave. When all of these are empty, "Follow up" is
                // used.
                if (summary.length == 0) {
                    val knownName = activityType?.name
                    if (knownName != null) {
                        typeName = knownName
                    }
                    summary = typeName
                }
                resolvedFollowUp = ResolvedFollowUp(
                    followUp.id,
                    followUp.name,
                    days,
                    dueDate,
                    if (summary.length == 0) "Follow up" else summary,
                    activityType,
                )
            } else {
                resolvedFollowUp = null
            }
            // Carries the fired rules, resolved values, tags and follow-up, plus every issue
            // collected along the way.
            return RuleCapture(matched, resolved, resolvedTags, resolvedFollowUp, notes, run.trace, issues)
        }

        // Returns the cached value, or computes and stores it. A stored null reads as absent, so a
        // compute that returned null runs again on the next call with the same key. An exception
        // from compute propagates and stores nothing.
        @JvmStatic
        fun getOrCompute(cache: RuleCache, key: String, compute: () -> Any?): Any? {
            val entries = cache.entries
            val found = entries[key]
            if (found == null) {
                val created = compute()
                entries[key] = created
                return created
            }
            return found
        }

        // An issue not tied to a rule gets an empty id and name.
        @JvmStatic
        fun addIssue(issues: ArrayList<Notice>, rule: RuleRef?, message: String) {
            issues.add(Notice(rule?.id ?: "", rule?.name ?: "", message))
        }

        /** Reads the user's company with its country calling code and currency. */
        @JvmStatic
        @Throws(IOException::class)
        fun fetchCompanyInfo(client: OdooClient, at: Long): Company? {
            // A client that has no positive uid logs in first, so the reads below have a user.
            val uid = if (client.uid > 0) {
                client.uid
            } else {
                client.authenticate()
                client.uid
            }
            // Odoo returns a many2one as [id, name]; optInt(0) takes the company id. Each missing
            // step returns null, so the caller keeps the previous company.
            val user = client.read("res.users", listOf(uid), listOf("company_id")).optJSONObject(0) ?: return null
            val companyRef = user.optJSONArray("company_id") ?: return null
            val companyId = companyRef.optInt(0)
            val company = client.read("res.company", listOf(companyId), listOf("name", "country_id", "currency_id"))
                .optJSONObject(0) ?: return null
            // The currency's display name is element 1 of the many2one pair, or "" when missing.
            val currency = company.optJSONArray("currency_id")?.optString(1) ?: ""
            // The country is optional; without one, the calling code and country name are both "".
            val countryId = company.optJSONArray("country_id")?.optInt(0)
            val country = if (countryId != null) {
                client.read("res.country", listOf(countryId), listOf("name", "phone_code", "code")).optJSONObject(0)
            } else {
                null
            }
            val callingCode: String
            val countryName: String
            // Example: a phone_code of 49 gives "49", and "+0049" filters to "0049" and then trims
            // to "49".
            if (country != null) {
                // Digits only, without leading zeros.
                callingCode = country.opt("phone_code")?.toString()?.filter { it.isDigit() }?.trimStart('0') ?: ""
                countryName = country.optString("name")
            } else {
                callingCode = ""
                countryName = ""
            }
            // [at] is the caller's clock reading; saveCountry stores it, and loadCachedCountry
            // later measures the cache age from it.
            return Company(companyId, at, company.optString("name"), callingCode, countryName, currency)
        }

        /** "me" is the current user; any other name is looked up in [model]. */
        @JvmStatic
        @Throws(JSONException::class)
        fun resolveRecord(
            me: IdNameRecord,
            helper: OdooSyncHelper,
            problems: ArrayList<String>,
            field: FieldInfo,
            model: String,
            name: String,
        ): IdNameRecord? {
            // Only the exact, case-sensitive name "me" maps to the current user, without asking
            // Odoo.
            if (name == "me") {
                return me
            }
            // The helper's target must be an OdooLookup. A missing record adds a problem and
            // returns null; a lookup exception propagates, and buildRecord records it as a problem
            // for that value.
            val found = (helper.target as OdooLookup).findByName(model, name)
            if (found == null) {
                problems.add("no ${field.label} named \"$name\" exists in Odoo")
            }
            return found
        }

        /** Returns the problems found in the rules, or saves them and returns an empty list. */
        @JvmStatic
        fun parseRules(helper: OdooSyncHelper, rules: List<*>): List<*> {
            // The rules go to JSON and back through the parser. If any problem is found, nothing
            // is saved and the problems are returned to the caller.
            val checked = SmartRules.validate(SmartRules.toJson(rules))
            val problems = checked.problems
            if (problems.isNotEmpty()) {
                return problems
            }
            (helper.target as PrefsStore).put("rules", SmartRules.toJson(checked.rules).toString())
            return emptyList<Any>()
        }
    }

    /**
     * Reads the country that saveCountry wrote. It returns null when nothing is saved, the JSON
     * does not parse, or the entry is older than maxAge. Example: now - at = 90,000,000 ms is more
     * than a day, so a one-day maxAge gives null.
     */
    fun loadCachedCountry(now: Long, maxAge: Long): Company? {
        val saved: JSONObject
        try {
            val json = (target as PrefsStore).prefs.getString("country", null) ?: return null
            saved = JSONObject(json)
        } catch (e: Exception) {
            return null
        }
        // A missing "at" reads as 0, so such an entry is older than any real maxAge and only the
        // Long.MAX_VALUE fallback accepts it.
        val at = saved.optLong("at", 0L)
        if (now - at <= maxAge) {
            return Company(
                saved.optInt("companyId"),
                at,
                saved.optString("name"),
                saved.optString("code"),
                saved.optString("countryName"),
                saved.optString("currency"),
            )
        }
        return null
    }

    /**
     * Reads the JSON that saveConnection writes under "config", with the same keys. A missing or
     * blank value gives null. So does bad JSON, or a mode name AuthMode does not know, because
     * valueOf throws inside the try.
     */
    fun loadSession(): ConnectionConfig? {
        val json = (target as SecurePrefs).prefs.getString("config", null)
        if (json != null && !json.isBlank()) {
            try {
                val saved = JSONObject(json)
                val idsArray = saved.optJSONArray("companyIds")
                val companyIds = if (idsArray != null) {
                    (0 until idsArray.length()).map { idsArray.optInt(it) }
                } else {
                    emptyList()
                }
                // A saved entry without "mode" is read as SESSION.
                val mode = AuthMode.valueOf(saved.optString("mode", "SESSION"))
                return ConnectionConfig(
                    mode,
                    saved.optString("baseUrl"),
                    saved.optString("db"),
                    saved.optString("login"),
                    saved.optString("userName"),
                    saved.optInt("pinnedUid"),
                    saved.optString("pinnedDb"),
                    saved.optString("lang"),
                    saved.optString("tz"),
                    companyIds,
                    saved.optInt("currentCompanyId"),
                    saved.optString("serverVersion"),
                    saved.optLong("connectedAt"),
                    saved.optBoolean("sessionLost"),
                )
            } catch (e: Exception) {
                return null
            }
        }
        return null
    }

    /**
     * The cookie is stored encrypted under "cookieEnc"; when nothing is saved, the result is "".
     */
    fun loadCookie(): String {
        val encrypted = (target as SecurePrefs).prefs.getString("cookieEnc", null)
        val cookie = if (encrypted != null) CipherBox.decrypt(encrypted) else null
        return cookie ?: ""
    }

    /** Entries of a saved navigation list; lists saved for another connection read as empty. */
    fun readNavList(key: String): List<NavEntry> {
        // Returns entries only when the stored "conn" tag equals the current connection tag and
        // that tag is non-empty. A decrypt or parse failure gives an empty list, and entries that
        // NavEntries.create rejects are skipped.
        val stored = (target as SecurePrefs).readString(key)
        if (stored != null) {
            try {
                val saved = JSONObject(CipherBox.decrypt(stored))
                if (saved.optString("conn") == NavEntries.connectionTag() && NavEntries.connectionTag().length != 0) {
                    val items = saved.optJSONArray("items")
                    if (items != null) {
                        val entries = ArrayList<NavEntry>()
                        for (index in 0 until items.length()) {
                            val item = items.getJSONObject(index)
                            val model = item.optString("m")
                            val recordId = item.optInt("i")
                            val title = item.optString("t")
                            val subtitle = item.optString("s")
                            val label = item.optString("l")
                            val entry = NavEntries.create(recordId, item.optLong("a"), model, title, subtitle, label)
                            if (entry != null) {
                                entries.add(entry)
                            }
                        }
                        return entries
                    }
                }
            } catch (e: Exception) {
            }
        }
        return emptyList()
    }

    /**
     * Opens the overlay panel with a blank draft marked "Manual" for the "lead" model, stamped
     * with the current time.
     */
    fun openManualCapture() {
        (target as OverlayService).panelOrNew()
            .show(CaptureDraft("", null, null, System.currentTimeMillis(), "Manual", false, "lead", null, 128), null)
    }

    /**
     * Any missing or unreadable prefs give a default SmartPrefs. Absent "quality" and "rules" are
     * passed as null rather than false, so the factory decides their defaults. Only keys in
     * checkKeys are read from "checks", and a present check that is not a boolean counts as true.
     */
    fun loadPrefs(): SmartPrefs {
        val saved: JSONObject
        try {
            val json = (target as PrefsStore).prefs.getString("prefs", null) ?: return SmartPrefs()
            saved = JSONObject(json)
        } catch (e: Exception) {
            return SmartPrefs()
        }
        val checks = saved.optJSONObject("checks")
        val quality = if (saved.has("quality")) saved.optBoolean("quality", true) else null
        val checkMap: Map<String, Boolean>? = if (checks != null) {
            ConfigDefaults.checkKeys.filter { checks.has(it) }.associateWith { checks.optBoolean(it, true) }
        } else {
            null
        }
        return SmartPrefsFactory.create(
            quality,
            checkMap,
            saved.optString("callingCode", ""),
            if (saved.has("rules")) saved.optBoolean("rules", true) else null,
        )
    }

    /** Drops navigation lists that were saved for another connection. */
    fun purgeStaleNavLists() {
        // Removes recents and favourites whose "conn" tag differs from the current connection.
        // stale starts true, so a list that fails to decrypt or parse is removed as well.
        val store = target as SecurePrefs
        for (key in listOf("nav_recents", "nav_favs")) {
            val stored = store.readString(key) ?: continue
            var stale = true
            try {
                stale = JSONObject(CipherBox.decrypt(stored)).optString("conn") != NavEntries.connectionTag()
            } catch (e: Exception) {
            }
            if (stale) {
                store.removeKey(key)
            }
        }
    }

    /** Converts a rule's raw value into what Odoo expects for [field], adding to [problems] when it cannot. */
    @Throws(JSONException::class)
    fun convertValue(field: FieldInfo, raw: Any, me: IdNameRecord, today: LocalDate, problems: ArrayList<String>): Any? {
        // Dispatches on the Odoo field type. Each branch returns the value to send, or null with
        // one explanation added to [problems].
        val choices = field.selection as List<Pair<String, String>>
        val type = field.type
        val relation = field.relation
        return when (type) {
            "selection" -> {
                // Matching order: the exact key, then a label equal to the text lowercased with
                // runs of "_" or "-" turned into spaces, then synonyms. Example: "very_high" is
                // compared as "very high".
                val text = raw.toString().trim()
                val wanted = Regex("[_-]+").replace(text.lowercase(Locale.ROOT), " ")
                val picked: String?
                if (text.length != 0) {
                    var match = choices.firstOrNull { it.first == text }
                    if (match == null) {
                        match = choices.firstOrNull { it.second.lowercase(Locale.ROOT) == wanted }
                    }
                    // Common priority words also match their usual synonyms.
                    val synonyms = when (wanted) {
                        "very high" -> listOf("very high", "urgent", "highest")
                        "medium" -> listOf("medium", "normal")
                        "normal" -> listOf("normal", "medium")
                        "urgent" -> listOf("urgent", "very high", "highest")
                        else -> listOf(wanted)
                    }
                    // Each synonym is tried in three ways: as the whole label, as the label's
                    // first word or words followed by a space, and as a whole word inside the
                    // label. The loop stops at the first match.
                    for (synonym in synonyms) {
                        if (match != null) {
                            break
                        }
                        match = choices.firstOrNull { it.second.lowercase(Locale.ROOT) == synonym }
                            ?: choices.firstOrNull { it.second.lowercase(Locale.ROOT).startsWith("$synonym ") }
                            ?: choices.firstOrNull {
                                // Whole-word match, except that "high" never picks a label
                                // containing "very high". With choices Low and Very High, the raw
                                // value "high" matches nothing and is reported.
                                val word = Regex("(^|\\s)" + Regex.escape(synonym) + "(\\s|$)")
                                word.containsMatchIn(it.second.lowercase(Locale.ROOT)) &&
                                    (synonym != "high" || !it.second.lowercase(Locale.ROOT).contains("very high"))
                            }
                    }
                    picked = match?.first
                } else {
                    picked = null
                }
                if (picked == null) {
                    // The error lists every choice, formatted by RuleFormatters(6), so the user
                    // can see the allowed values.
                    val options = choices.joinToString(", ", transform = RuleFormatters(6))
                    problems.add("\"$raw\" is not one of the choices ($options)")
                    null
                } else {
                    picked
                }
            }
            "monetary", "float", "integer" -> {
                val number = raw.toString().replace(",", "").trim().toDoubleOrNull()
                if (number != null && Math.abs(number) <= Double.MAX_VALUE) {
                    if (type == "integer") number.toInt() else number
                } else {
                    problems.add("\"$raw\" is not a number")
                    null
                }
            }
            "char", "html", "text" -> {
                // List values for text fields become one comma-separated string.
                if (raw is List<*>) raw.joinToString(", ") else raw.toString()
            }
            "date" -> {
                // DateParser reads the text relative to [today]; the result is sent in
                // DATE_FORMAT.
                val day = DateParser.parse(raw.toString(), today)
                if (day != null) {
                    OdooFormats.dateFormat.format(day)
                } else {
                    problems.add("\"$raw\" is not a date (use YYYY-MM-DD, today, tomorrow or +3)")
                    null
                }
            }
            "boolean" -> {
                val word = raw.toString().trim().lowercase(Locale.ROOT)
                // Accepts real Boolean values and the words listed, in any case; anything else,
                // such as "y", is reported.
                if (raw == true || word in setOf("true", "yes", "1", "on")) {
                    true
                } else if (raw == false || word in setOf("false", "no", "0", "off")) {
                    false
                } else {
                    problems.add("\"$raw\" is not yes / no")
                    null
                }
            }
            "many2one" -> resolveRecord(
                me,
                this,
                problems,
                field,
                relation ?: "",
                (if (raw is List<*>) raw.first() else raw).toString(),
            )
            "many2many" -> {
                // A string is split on commas and blank names are dropped. Records repeated by id
                // are kept once, so "me, me" gives one record. When nothing resolves, the result
                // is null.
                val names = if (raw is List<*>) {
                    raw.map { it.toString() }
                } else {
                    raw.toString().split(',').map { it.trim() }.filter { it.length > 0 }
                }
                val records = ArrayList<IdNameRecord>()
                for (name in names) {
                    val record = resolveRecord(me, this, problems, field, relation ?: "", name)
                    if (record != null && records.none { it.id == record.id }) {
                        records.add(record)
                    }
                }
                if (records.isEmpty()) null else records
            }
            "datetime" -> {
                // Dates given for a datetime field are set to 9:00.
                val day = DateParser.parse(raw.toString(), today)
                if (day != null) {
                    LocalDateTime.of(day, LocalTime.of(9, 0))
                } else {
                    problems.add("\"$raw\" is not a date (use YYYY-MM-DD, today, tomorrow or +3)")
                    null
                }
            }
            else -> {
                // Any type not handled above, such as a binary field, only adds a problem.
                problems.add("fields of type $type cannot be set by a rule")
                null
            }
        }
    }

    /** Saves a capture; when Odoo cannot be reached it is queued on the phone instead. */
    fun submit(id: String, request: SaveRequest): SaveOutcome {
        // The target must be the SaveDispatcher that both saves and holds the offline queue.
        val dispatcher = target as SaveDispatcher
        val steps: SaveSteps
        try {
            steps = dispatcher.save(request)
        } catch (e: ApiException) {
            // Classification order: a retryable error queues, a "LOCKED" fault asks for login, and
            // any other fault code goes to the classifier.
            val action = if (e.retryable) {
                RetryAction.RETRY_LATER
            } else if (e.faultCode() == "LOCKED") {
                RetryAction.NEEDS_LOGIN
            } else {
                ErrorClassifier.classifyCode(e.faultCode())
            }
            val code = e.code
            return when (action) {
                RetryAction.RETRY_LATER -> {
                    // When enqueue returns false, the capture is reported as failed with the
                    // server's error text.
                    if (dispatcher.enqueue(request, null, ErrorTexts.describe(e.message, code))) {
                        SaveOutcome(id, SaveStatus.QUEUED, "No connection - saved on the phone and sent when Odoo is reachable.")
                    } else {
                        SaveOutcome(id, SaveStatus.FAILED, ErrorTexts.describe(e.message, code))
                    }
                }
                RetryAction.NEEDS_LOGIN -> SaveOutcome(id, SaveStatus.NEEDS_LOGIN, ErrorTexts.describe(e.message, code))
                else -> SaveOutcome(id, SaveStatus.FAILED, ErrorTexts.describe(e.message, code))
            }
        } catch (e: Exception) {
            // Any exception other than ApiException fails at once and is never queued; it is
            // described with the code "UNKNOWN".
            return SaveOutcome(id, SaveStatus.FAILED, ErrorTexts.describe(e.message, "UNKNOWN"))
        }
        val results = steps.steps
        // Every step finished. If any step linked an existing record, the capture is reported
        // ALREADY_DONE so the user knows nothing was duplicated.
        if (steps.allDone()) {
            val existed = results.any { it.value.linked }
            return SaveOutcome(
                id,
                if (existed) SaveStatus.ALREADY_DONE else SaveStatus.DONE,
                if (existed) "Already in Odoo (not duplicated)." else "",
            )
        }
        // Uses the first non-blank step error, falling back to "Not finished." when no step gives
        // a reason.
        var message = results.firstOrNull { !it.value.error.isBlank() }?.value?.error ?: ""
        if (message.isBlank()) {
            message = "Not finished."
        }
        // Partial saves are classified from all the steps; a queued retry receives the steps along
        // with the request.
        return when (ErrorClassifier.classifyBatch(steps)) {
            RetryAction.RETRY_LATER -> {
                if (dispatcher.enqueue(request, steps, message)) {
                    SaveOutcome(id, SaveStatus.QUEUED, "No connection - saved on the phone and sent when Odoo is reachable.")
                } else {
                    SaveOutcome(id, SaveStatus.FAILED, "$message (the offline list is full)")
                }
            }
            RetryAction.NEEDS_LOGIN -> SaveOutcome(id, SaveStatus.NEEDS_LOGIN, message)
            else -> SaveOutcome(id, SaveStatus.FAILED, message)
        }
    }

    /** Saves a navigation list encrypted and tagged with the current connection. */
    fun saveNavList(key: String, entries: List<NavEntry>) {
        // Without a connection tag nothing is written, so the stored list stays as it was.
        val tag = NavEntries.connectionTag()
        if (tag.length == 0) {
            return
        }
        val items = JSONArray()
        for (entry in entries) {
            // The short keys m, i, t, s, l and a are the ones readNavList reads back.
            val item = JSONObject().put("m", entry.model).put("i", entry.recordId).put("t", entry.title)
                .put("s", entry.subtitle).put("l", entry.label).put("a", entry.at)
            items.put(item)
        }
        val store = target as SecurePrefs
        // The payload records format version 1 and the connection tag that readNavList and
        // purgeStaleNavLists compare.
        var payload = JSONObject().put("v", 1).put("conn", tag).put("items", items).toString()
        if (payload.length == 0) {
            payload = ""
        } else {
            payload = try {
                CipherBox.encrypt(payload)
            } catch (e: Exception) {
                // Drop the cached key and try once more.
                CipherBox.cachedKey = null
                // If the second attempt also fails, the exception propagates and nothing is
                // stored.
                CipherBox.encrypt(payload)
            }
        }
        store.putString(key, payload)
    }

    /**
     * Writes every ConnectionConfig field under the keys loadSession reads, as plain JSON under
     * "config".
     */
    @Throws(JSONException::class)
    fun saveConnection(config: ConnectionConfig) {
        val store = target as SecurePrefs
        val saved = JSONObject()
        saved.put("mode", config.mode.name)
        saved.put("baseUrl", config.baseUrl)
        saved.put("db", config.db)
        saved.put("login", config.login)
        saved.put("userName", config.userName)
        saved.put("pinnedUid", config.pinnedUid)
        saved.put("pinnedDb", config.pinnedDb)
        saved.put("lang", config.lang)
        saved.put("tz", config.tz)
        saved.put("companyIds", JSONArray(config.companyIds))
        saved.put("currentCompanyId", config.currentCompanyId)
        saved.put("serverVersion", config.serverVersion)
        saved.put("connectedAt", config.connectedAt)
        saved.put("sessionLost", config.sessionLost)
        store.putString("config", saved.toString())
    }

    /** Adds or removes [entry] from the favourites; true when it was added. */
    fun toggleFavorite(entry: NavEntry?): Boolean {
        if (entry == null) {
            return false
        }
        purgeStaleNavLists()
        var favorites = readNavList("nav_favs")
        val wasFavorite = favorites.any { it.sameAs(entry) }
        val added = !wasFavorite
        favorites = if (!wasFavorite) {
            (listOf(entry) + favorites).take(50)
        } else {
            favorites.filter { !it.sameAs(entry) }
        }
        saveNavList("nav_favs", favorites)
        return added
    }

    /**
     * A section counts when at least one of its fields is not hidden. Its label comes from the
     * session, or is the section key itself. The phone and label shown on the form are passed
     * along with them.
     */
    override fun a(): ReviewSummary {
        val bridge = target as FormBridge
        val session = (bridge.viewModel as FormViewModel).currentSession()
        val sections: Set<String> = if (session != null) {
            session.data.groups.filterValues { fields -> fields.any { !it.hidden } }.keys
        } else {
            emptySet()
        }
        val reviewer = bridge.reviewer as ContactReviewer
        val phone = (bridge.phone as NumberField).input.currentText()
        val label = (bridge.label as LabelSource).value() as String
        val labels = sections.associateWith { if (session != null) session.labelOf(it) else it }
        return reviewer.review(phone, label, sections, labels)
    }

    /**
     * After the optional step for f.g0_2 menus, the close is forwarded to the presenter's callback
     * f when one is set.
     */
    override fun b(menu: f.n_2, allMenusAreClosing: Boolean) {
        if (menu is f.g0_2) {
            menu.z.k().c(false)
        }
        val callback = (target as g.k_2).f
        callback?.b(menu, allMenusAreClosing)
    }

    /**
     * Applies incoming values to the current form, and does nothing without a session. Unknown
     * keys and values that FormSession.convert rejects are skipped. Numbers are turned into
     * strings first, so they convert like typed text. Each applied field is marked dirty, and the
     * view model refreshes once at the end.
     */
    override fun c(values: Map<*, *>) {
        val viewModel = (target as FormBridge).viewModel as FormViewModel
        val session = viewModel.currentSession() ?: return
        val data = session.data
        for ((rawKey, rawValue) in values) {
            val key = rawKey as String
            val spec = data.specs[key] as FieldSpec? ?: continue
            val value = if (rawValue is Number) rawValue.toString() else rawValue
            val converted = FormSession.convert(spec, value) ?: continue
            data.put(converted, key)
            session.markDirty(key)
        }
        viewModel.refresh()
    }

    /**
     * Hands a BackgroundJob running MarkDoneTask for [item] to the controller's executor, with
     * [callback] for the result.
     */
    override fun onDone(item: AgendaItem, callback: DoneCallback) {
        val task = MarkDoneTask(item, 0)
        val controller = target as AgendaController
        controller.executor.execute(BackgroundJob(task, controller, callback, 20))
    }

    /**
     * Opens the record's detail view through the controller's navigator.
     */
    override fun onOpenDetails(item: AgendaItem) {
        val navigator = (target as AgendaController).navigator
        navigator.openDetails(item.companyId, item.recordId, item.recordModel, item.title)
    }

    /**
     * Without a current user or login, nothing happens; otherwise the controller claims the item
     * for that login.
     */
    override fun onClaim(item: AgendaItem) {
        val user = Session.state.users.current()
        if (user != null) {
            val login = user.login
            if (login != null) {
                (target as AgendaController).claim(login)
            }
        }
    }

    /**
     * Same path as onDone, but with a RescheduleTask that carries the new [day].
     */
    override fun onReschedule(item: AgendaItem, day: LocalDate, callback: RescheduleCallback) {
        val task = RescheduleTask(item, day, 0)
        val controller = target as AgendaController
        controller.executor.execute(BackgroundJob(task, controller, callback, 20))
    }

    /**
     * Each call builds a new b1.i_2 from two clocks and the schema manager that the PrefsStore
     * target returns.
     */
    override fun get(): Any {
        val wallClock = androidx.emoji2.text.c_2(9)
        val uptimeClock = androidx.emoji2.text.c_2(8)
        val schemaManager = (target as PrefsStore).get() as b1.l_2
        return b1.i_2(wallClock, uptimeClock, b1.a_2.f, schemaManager)
    }

    /**
     * Same guard as onClaim; with a login, the controller follows the item for that user.
     */
    override fun onFollow(item: AgendaItem) {
        val user = Session.state.users.current()
        if (user != null) {
            val login = user.login
            if (login != null) {
                (target as AgendaController).follow(login)
            }
        }
    }

    override fun i(value: Int) {}

    /**
     * Reads, inside a transaction, every transport context that still has at least one event.
     * endTransaction runs in finally, so the transaction closes even when the query throws.
     * Scheduling starts only after it has closed, one call per context.
     */
    override fun j(): Any? {
        val replayer = target as EventReplayer
        val database = (replayer.store as b1.i_2).a()
        database.beginTransaction()
        val contexts: List<*>
        try {
            contexts = b1.i_2.f(
                database.rawQuery(
                    "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                    arrayOf<String>(),
                ),
                b1.f_2.b,
            ) as List<*>
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        for (context in contexts) {
            (replayer.scheduler as SaveDispatcher).schedule(context as v0.b_2, 1, false)
        }
        return null
    }

    /**
     * Uses the system clock in the default time zone.
     */
    override fun today(): LocalDate {
        return LocalDate.now()
    }

    /**
     * Releases the latch; with a count of one, later count-downs change nothing.
     */
    override fun l() {
        (target as CountDownLatch).countDown()
    }

    /**
     * Kind 22 treats any result as completion of the latch; other kinds pass [result] on to the
     * target's e.
     */
    override fun m(result: Any?) {
        when (kind) {
            22 -> (target as CountDownLatch).countDown()
            else -> (target as i3.h_2).e(result)
        }
    }

    /**
     * The model name of the record the form edits.
     */
    override fun n(): String {
        return ((target as FormBridge).formTarget as FormTarget).model
    }

    /**
     * Never handles a menu item itself.
     */
    override fun o(menu: f.n_2, item: MenuItem): Boolean {
        return false
    }

    /**
     * Failure releases the same latch as success, so a thread waiting on it never stays blocked
     * because the work failed.
     */
    override fun onFailure(e: Exception) {
        (target as CountDownLatch).countDown()
    }

    /**
     * Loads the preferences from storage on every call, so a changed quality setting takes effect
     * at once.
     */
    override fun p(): Boolean {
        return ((target as FormBridge).reviewer as ContactReviewer).helper.loadPrefs().qualityChecks
    }

    /**
     * Activities open as an ActivityEvent posted to the navigator; any other item opens its record
     * directly.
     */
    override fun onOpen(item: AgendaItem) {
        val navigator = (target as AgendaController).navigator
        val resId = item.recordId
        if (item.model == "mail.activity") {
            navigator.post(ActivityEvent(item.id, resId, 12, null))
            return
        }
        navigator.openRecord(item.companyId, resId, item.recordModel, item.title)
    }

    /**
     * Returns false for the presenter's own menu d; for other menus it asks the callback f, or
     * returns false when none is set.
     */
    override fun r(menu: f.n_2): Boolean {
        val presenter = target as g.k_2
        if (menu == presenter.d) {
            return false
        }
        val callback = presenter.f
        if (callback != null) {
            return callback.r(menu)
        }
        return false
    }

    /**
     * Does nothing while the toolbar's overflow menu is showing; otherwise calls s() on the a of
     * every entry in the toolbar's list.
     */
    override fun s(menu: f.n_2) {
        val toolbar = target as Toolbar
        val presenter = toolbar.b.u
        if (presenter != null && presenter.h()) {
            return
        }
        for (provider in toolbar.H.d as CopyOnWriteArrayList<androidx.fragment.app.u_2>) {
            provider.a.s()
        }
    }

    /**
     * When the opener reports failure, the user sees a message instead of nothing happening.
     */
    override fun onOpenInOdoo(item: AgendaItem) {
        val controller = target as AgendaController
        if (!Session.opener().openInOdoo(item.companyId, item.recordId, item.recordModel)) {
            controller.navigator.showMessage("Could not open this in Odoo.")
        }
    }

    override fun u(value: Int) {}

    /**
     * Throws IllegalStateException when a non-null owner arrives while the fragment's X flag is
     * set; otherwise does nothing.
     */
    override fun v(value: Any?) {
        val owner = value as androidx.lifecycle.r_2?
        val fragment = target as androidx.fragment.app.j_2
        if (owner != null && fragment.X) {
            throw IllegalStateException(
                "Fragment $fragment did not return a View from onCreateView() or this was called before onCreateView()."
            )
        }
    }

    /**
     * Lists only the fields the bridge currently shows, in fieldsFor order. Records show their
     * name; a CHECK field is true only when its value is exactly true; null becomes ""; anything
     * else uses toString.
     */
    override fun values(): Map<*, *> {
        val bridge = target as FormBridge
        val session = (bridge.viewModel as FormViewModel).currentSession() ?: return emptyMap<Any, Any>()
        val data = session.data
        val shownValues = LinkedHashMap<String, Any?>()
        for (key in ConfigDefaults.fieldsFor((bridge.formTarget as FormTarget).model)) {
            if (bridge.isShown(key)) {
                val spec = data.specs[key] as FieldSpec?
                val current = data.valueOf(key)
                val shown: Any? = if (current is IdNameRecord) {
                    current.name
                } else if (spec?.type == FieldType.CHECK) {
                    current == true
                } else if (current != null) {
                    current.toString()
                } else {
                    ""
                }
                shownValues[key] = shown
            }
        }
        return shownValues
    }

    override fun onOpenRecord(item: AgendaItem) {
        val navigator = (target as AgendaController).navigator
        navigator.openRecord(item.companyId, item.recordId, item.recordModel, item.title)
    }

    /**
     * Puts [entry] first, drops its older copy and keeps at most [limit] entries. With limit 20
     * and 20 recents, the last one falls off.
     */
    fun addRecent(entry: NavEntry, limit: Int) {
        purgeStaleNavLists()
        val recents = readNavList("nav_recents")
        val first = listOf(entry)
        val others = recents.filter { !it.sameAs(entry) }
        saveNavList("nav_recents", (first + others).take(limit))
    }

    /**
     * The API key is stored encrypted under "apiKeyEnc"; when nothing is saved, the result is "".
     */
    fun loadApiKey(): String {
        val encrypted = (target as SecurePrefs).prefs.getString("apiKeyEnc", null)
        val key = if (encrypted != null) CipherBox.decrypt(encrypted) else null
        return key ?: ""
    }

    /**
     * Writes the JSON that loadCachedCountry reads; "at" is the company's fetch time, which later
     * decides the cache age.
     */
    @Throws(JSONException::class)
    fun saveCountry(company: Company) {
        (target as PrefsStore).put(
            "country",
            JSONObject().put("companyId", company.companyId).put("name", company.name).put("code", company.code)
                .put("countryName", company.countryName).put("currency", company.currency).put("at", company.at)
                .toString(),
        )
    }
}

/** The calling defaults from the saved code, the company's country and the locale (PhoneParser.detectRegion). */
private fun PhoneParser.resolve(code: String?, companyCode: String?, countryName: String?, currency: String?, locale: Locale?): CallingDefaults =
    detectRegion(code, companyCode, countryName, currency, locale)

// The smart-rules round trip under the names parseRules calls: validate = parseRules, toJson = rulesToJson.
private fun SmartRules.validate(json: JSONArray): Validated = parseRules(json)

/**
 * Unchecked cast: a non-SmartRule element only fails later, when rulesToJson uses it.
 */
private fun SmartRules.toJson(rules: List<*>): JSONArray = rulesToJson(rules as List<SmartRule>)

/**
 * Exposes the parser's errors under the name parseRules reads.
 */
private val Validated.problems: List<String> get() = errors

// The names the moved rule, form and menu roles read, joined to the classes that hold them.
private fun SmartRules.apply(rules: ArrayList<*>, input: CaptureInput): RuleOutcome = evaluate(rules as List<SmartRule>, input)

/**
 * Maps each lowercased tag to the rule that asked for it.
 */
private val RuleOutcome.tagRules: Map<String, RuleRef> get() = tagSetBy

private val RuleOutcome.tags: List<String> get() = tagNames

/**
 * The rules that fired; buildRecord returns early when this is empty.
 */
private val RuleOutcome.matched get() = fired

private val RuleOutcome.trace get() = suggestion

/**
 * Maps each field key to the rule that set its value.
 */
private val RuleOutcome.valueRules: Map<String, RuleRef> get() = setBy

private val ProposedFollowUp.plan get() = followUp

private val ProposedFollowUp.id: String get() = rule

private val FieldInfo.readOnly: Boolean get() = readonly

/**
 * Takes the rule id first and the record second, but passes them to TagItem in the opposite order.
 */
private fun TagItem(rule: String, record: IdNameRecord): TagItem = TagItem(record, rule)

private val OdooFormats.dateFormat get() = DATE_FORMAT

private fun CaptureFormPanel.show(capture: app.overlay.CaptureRequest, route: CaptureRoute?) = loadCapture(capture, route)

/**
 * Whether quality checks are on; p() reports this to the form.
 */
private val SmartPrefs.qualityChecks: Boolean get() = quality

/** The fields a record form of [model] shows for review: those ContactReviewer's checks read. */
private fun SmartPrefs.Companion.fieldsFor(model: String): List<String> = ContactReviewer.fieldNames(model)

/**
 * Builds the summary straight from the phone, label, sections and labels it is given.
 */
private fun ContactReviewer.review(phone: String, label: String, sections: Set<String>, labels: Map<String, String>): ReviewSummary =
    ReviewSummary(phone, label, sections, labels)

/** The rules' helper (its smart preferences), the one the rule validator runs on. */
private val ContactReviewer.helper: OdooSyncHelper get() = OdooActivityHelper().getInstance(AppContextHolder.context!!).runner

/** The toolbar's menu view (b) with its presenter (u); the presenter's overflow check (h) is the public Toolbar.isOverflowMenuShowing. */
private val Toolbar.b: ToolbarMenuView get() = ToolbarMenuView(OverflowCheck(this))

/**
 * Holds the overflow check that s() reads as toolbar.b.u.
 */
private class ToolbarMenuView(val u: OverflowCheck?)

private class OverflowCheck(private val toolbar: Toolbar) {
    // True while the toolbar's overflow menu is showing.
    fun h(): Boolean = toolbar.isOverflowMenuShowing
}
