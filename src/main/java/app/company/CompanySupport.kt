package app.company

import android.content.Context
import app.capture.model.OdooConnectionManager
import app.capture.model.ValueMapper
import app.calls.PhoneNumbers
import app.data.MigrationKeys
import app.dispatch.AppServices
import app.filter.InsightsManager
import app.form.PrefStore
import app.migration.FormCacheStep
import app.migration.MigrationResult
import app.form.AppSettings
import app.odoo.sync.ContextManager
import app.ui.PayloadHolder
import app.util.Workdays
import outbox.AppContainer
import outbox.HistoryStore
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Company handling: choosing the company for a capture, the `cids` value in headers and URLs,
 * parsing the company payloads and moving cached data over to a company once.
 */
object CompanySupport {

    /** Odoo's record colours by colour index (0 no colour, 1 red ... 11 purple): a company's dot. */
    @JvmField
    val NO_IDS = intArrayOf(0x777777, 0xF06050, 0xF4A460, 0xF7CD1F, 0x6CC1ED, 0x814968, 0xEB7E7F, 0x2C8397, 0x475577, 0xD6145F, 0x30C381, 0x9365B8)

    /** The same colours in high contrast (no stronger set is known, so the same values). */
    @JvmField
    val NO_COMPANY_IDS = NO_IDS.copyOf()

    /**
     * Fewest digits a phone rule must keep. It applies to the whole number in validateRule and to
     * the compared tail in ruleMatches.
     */
    private const val minPhoneDigits = 7
    /**
     * Phone rules compare only the last 10 digits, so a 13-digit number with a country prefix
     * matches the same 10-digit local number.
     */
    private const val rulePhoneTail = 10

    /* ── one row of the diag panel ── */
    @JvmStatic
    fun addCompanyCheck(out: ArrayList<SourceReport>, label: String, r: Result<IdInfoList>?) {
        // A null result means the check did not run, so no row is added.
        if (r == null) return
        val e = r.exceptionOrNull()
        // Success with an empty id list still adds a row, with zero count, a message and ok false.
        // Only a non-empty list is ok.
        if (e == null) {
            val counts = r.getOrNull() as IdInfoList
            out.add(SourceReport(counts.ids.size, label, if (counts.ids.isEmpty()) "no company in the answer" else "", counts.ids.isNotEmpty()))
            return
        }
        val m = e.message
        // The error text is the exception message, or the class name when the message is null, cut
        // to 160 characters.
        val err = Regex("").replace(m ?: e.javaClass.simpleName, " ").take(160)
        // Failed checks always report a count of 0.
        out.add(SourceReport(0, label, err, false))
    }

    /** Replaces the `cids=` part of a header with the given companies; other parts are kept. */
    @JvmStatic
    fun rewriteCidsHeader(header: String, companyIds: List<Int>, format: CidsFormat): String {
        // When no id is positive the header comes back unchanged, so an empty or all-zero list
        // never removes an existing cids part.
        if (companyIds.none { it > 0 }) return header
        // The header is split into trimmed parts, and empty parts and every old cids= part are
        // dropped. The new value is therefore present once and always last.
        val parts = header.split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("cids=") }
        // Only positive ids are kept, deduplicated in first-seen order. For example, [3, 0, 1, 3]
        // gives "3-1" with ODOO_PATH and "3,1" with any other format.
        val ids = companyIds.filter { it > 0 }.distinct().joinToString(if (format == CidsFormat.ODOO_PATH) "-" else ",")
        return (parts + ("cids=" + ids)).joinToString("; ")
    }

    /**
     * Shortcut, rule, contact, default, last used, Odoo default: the first one that is allowed wins.
     * The other matching companies are offered as alternatives.
     */
    @JvmStatic
    fun chooseCompany(profile: CompanyProfile, sel: CompanySelection, g0: CompanySignals): CompanyDecision {
        // Insertion order is shortcut, then matching rules in list order, then contact company,
        // and a repeated id keeps its first place. The set is used only to build alternatives.
        val ranked = LinkedHashSet<Int>()

        // A null or empty shortcut id counts as no shortcut.
        val level: String? = g0.shortcutId?.takeIf { it.isNotEmpty() }
        // A binding counts only while its company is still in the profile. A binding to a company
        // the account has lost is ignored.
        val shortcutCompany = level?.let { sel.bindings[it] }?.takeIf { profile.hasCompany(it) }

        if (shortcutCompany != null) ranked.add(shortcutCompany)

        val hits = sel.rules
            .filter { it.enabled && profile.hasCompany(it.companyId) }
            .mapNotNull { rule -> ruleMatches(rule, g0)?.let { rule to it } }

        hits.forEach { hit -> ranked.add(hit.first.companyId) }

        // The contact's company is used only when the setting is on, the id is positive and the
        // profile has it.
        val contactCompany = g0.contactCompanyId
            .takeIf { sel.useContactCompany && it > 0 && profile.hasCompany(it) }

        if (contactCompany != null) ranked.add(contactCompany)

        // A shortcut beats every other source. Its alternatives are the rule and contact companies
        // other than the chosen one.
        if (shortcutCompany != null) return CompanyDecision(shortcutCompany, CompanySource.SHORTCUT, "Company chosen: " + profile.displayName(shortcutCompany) + " because this shortcut is set to it.", alternatives = ranked.withoutCompany(shortcutCompany))

        val fired = hits.firstOrNull()
        if (fired != null) {
            val rule = fired.first
            // The id of the rule that fired is carried in the decision next to its company and
            // reason.
            return CompanyDecision(rule.companyId, CompanySource.RULE, "Company chosen: " + profile.displayName(rule.companyId) + " because " + fired.second + ".", rule.id, ranked.withoutCompany(rule.companyId))
        }

        if (contactCompany != null) return CompanyDecision(contactCompany, CompanySource.CONTACT, "Company chosen: " + profile.displayName(contactCompany) + " because the contact already belongs to it.", alternatives = ranked.withoutCompany(contactCompany))

        // Default and last-used decisions carry no alternatives. They are reached only when
        // shortcut, rules and contact all failed, so ranked is empty here.
        if (profile.hasCompany(sel.defaultId)) return CompanyDecision(sel.defaultId, CompanySource.DEFAULT, "Company: " + profile.displayName(sel.defaultId) + " (your default company).")

        if (profile.hasCompany(sel.activeId)) return CompanyDecision(sel.activeId, CompanySource.LAST_USED, "Company: " + profile.displayName(sel.activeId) + " (the one you used last).")

        // This is reached only when neither the saved default nor the last used company is in the
        // profile.
        val fallback = profile.defaultId()

        return CompanyDecision(fallback, CompanySource.ODOO_DEFAULT, "Company: " + profile.displayName(fallback) + " (your default in Odoo).")
    }

    /** [chooseCompany] under the rule tester's name. */
    @JvmStatic
    fun describe(profile: CompanyProfile, sel: CompanySelection, g0: CompanySignals): CompanyDecision = chooseCompany(profile, sel, g0)

    /** The reason a rule fires for these signals, or null when it does not. */
    private fun ruleMatches(rule: AutoRule, g0: CompanySignals): String? {
        // The match is trimmed before every kind compares it.
        val match = rule.match.trim()
        return when (rule.kind) {
            RuleKind.OWN_NUMBER -> {
                // Both sides are reduced to digits and cut to the same tail. A rule tail shorter
                // than 7 digits or a blank own number never matches.
                val tail = digitsOnly(match).takeLast(rulePhoneTail)
                if (tail.length >= minPhoneDigits && !g0.ownNumber.isNullOrBlank() && digitsOnly(g0.ownNumber).takeLast(rulePhoneTail) == tail) {
                    "the chat belongs to your number " + match
                } else {
                    null
                }
            }
            RuleKind.EMAIL_DOMAIN -> {
                // The domain is lower-cased, and a leading "@" and then a "*." are stripped, so
                // "@*.example.com" becomes "example.com".
                val domain = match.lowercase(Locale.ROOT).removePrefix("@").removePrefix("*.")
                val address = g0.emailAddresses.firstOrNull { candidate ->
                    val host = candidate.substringAfter('@', "").trim().lowercase(Locale.ROOT)
                    host.isNotEmpty() && (host == domain || host.endsWith("." + domain))
                }
                if (domain.isNotEmpty() && address != null) "an e-mail address ends with @" + domain else null
            }
            RuleKind.TEXT_CONTAINS -> {
                // Case-insensitive substring match. Two characters suffice here, while
                // validateRule asks for three before a rule is saved.
                if (match.length >= 2 && g0.text.contains(match, ignoreCase = true)) "the text mentions \u201c" + match + "" else null
            }
            else -> {
                // The capture's source app, matched by package name or label.
                val lower = match.lowercase(Locale.ROOT)
                // Three ways to match: the package name equals the match ignoring case, the label
                // contains it, or a match with a dot appears inside the package name. For example,
                // "com.example" matches package "com.example.chat", and "mail" matches label "Mail
                // Pro".
                val fromSource = g0.sourcePackage.equals(match, ignoreCase = true) ||
                    (!g0.sourceLabel.isBlank() && g0.sourceLabel.lowercase(Locale.ROOT).contains(lower)) ||
                    (lower.contains('.') && g0.sourcePackage.lowercase(Locale.ROOT).contains(lower))
                // The reason names the app's label, or the package name when the label is blank.
                if (fromSource) "the capture came from " + g0.sourceLabel.ifBlank { g0.sourcePackage } else null
            }
        }
    }

    /**
     * Keeps the set's ranking order and drops only the chosen id. This produces the alternatives
     * list.
     */
    @JvmStatic
    fun LinkedHashSet<Int>.withoutCompany(companyId: Int): ArrayList<Int> = filterTo(ArrayList()) { it != companyId }

    /**
     * Keeps only the characters '0' to '9' of the normalized number, so spaces, plus signs and
     * dashes never affect a phone comparison.
     */
    @JvmStatic
    fun digitsOnly(s: String): String = PhoneNumbers.normalizeNumber(s).filter { it in '0'..'9' }

    /* ════════════════════════════════════════════════════════════════════════
     * Parsing — raw JSON answer → holder.
     * ════════════════════════════════════════════════════════════════════════ */

    @JvmStatic
    fun parseDiag(obj: JSONObject?): CompanyDiag? {
        // Null input, or input without the key checked here, yields no diagnosis at all.
        if (obj == null || !obj.has("")) return null
        val arr = obj.optJSONArray("")
        // A missing array gives an empty source list but still a diagnosis. Entries that are not
        // objects are skipped.
        val sources = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val label = o.optString("")
            val ok = o.optBoolean("")
            val count = o.optInt("")
            val message = o.optString("")
            SourceReport(count, label, message, ok)
        }
        // Absent fields fall back to the opt defaults: 0, "" or false.
        return CompanyDiag(
            obj.optLong(""),
            obj.optString("src"),
            obj.optInt(""),
            sources,
            obj.optBoolean("failed"),
            obj.optString("err"),
            obj.optBoolean(""),
            obj.optString("hint"),
        )
    }

    @JvmStatic
    fun parseAccountProfile(obj: JSONObject?): CompanyProfile? {
        // Null input or a missing companies array gives null, so every parsed profile has a
        // company list.
        if (obj == null) return null
        val arr = obj.optJSONArray("companies") ?: return null
        val expected = arr.length()
        // Entries that are not objects, or whose id is not positive, are dropped, so the list can
        // be shorter than the array. A missing colour becomes -1 and missing kids become an empty
        // list.
        val parsed = (0 until expected).map { i ->
            val c = arr.optJSONObject(i) ?: return@map null
            CompanyInfo(
                c.optInt(""),
                c.optString("name"),
                c.optInt("parent"),
                c.optInt("seq"),
                c.optString("cur"),
                c.optString(""),
                c.optInt("color", -1),
                c.optJSONArray("kids")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList(),
            )
        }.filterNotNull().filter { it.id > 0 }
        return CompanyProfile(
            account = obj.optString("account"),
            uid = obj.optInt("uid"),
            defaultCompanyId = obj.optInt("default"),
            companies = parsed,
            fetchedAt = obj.optLong(""),
        )
    }

    @JvmStatic
    fun parseSelectionRules(obj: JSONObject?): CompanySelection {
        // Null input gives the defaults of CompanySelection rather than null.
        if (obj == null) return CompanySelection()
        val arr = obj.optJSONArray("rules")
        val rules = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
            val r = arr.optJSONObject(i) ?: return@mapNotNull null
            // An unknown or missing kind makes valueOf throw. That is caught, and only this rule
            // is dropped, so the rest of the parse still succeeds.
            val kind = runCatching { RuleKind.valueOf(r.optString("kind")) }.getOrNull() ?: return@mapNotNull null
            val match = r.optString("match").trim()
            val companyId = r.optInt("")
            // A rule with a blank match or a non-positive company is dropped.
            if (match.isEmpty() || companyId <= 0) return@mapNotNull null
            // Rules without an id get one derived from the match text.
            val ruleText = r.optString("").ifEmpty { "" + match.hashCode().toString(16) }
            // A rule without an enabled flag counts as enabled.
            AutoRule(ruleText, kind, match, companyId, r.optBoolean("", true))
        }
        // Keeps the JSON key order of the bindings. A value that is not a number becomes 0.
        val shortcuts = LinkedHashMap<String, Int>()
        obj.optJSONObject("bind")?.let { b ->
            val it = b.keys()
            while (it.hasNext()) {
                val nextKey = it.next()
                shortcuts[nextKey] = b.optInt(nextKey)
            }
        }
        // Missing flags default as written here: across and useContact are true. An unknown ask
        // mode name becomes WHEN_UNSURE, and a missing workday mask means Monday to Friday.
        return CompanySelection(
            activeId = obj.optInt("active"),
            searchIds = parseIntList(obj.optJSONArray("search")),
            searchAcross = obj.optBoolean("across", true),
            dayIds = parseIntList(obj.optJSONArray("day")),
            useContactCompany = obj.optBoolean("useContact", true),
            contactsInCompany = obj.optBoolean("contactsIn", false),
            legacyImported = obj.optBoolean("legacy", false),
            defaultId = obj.optInt("default"),
            askMode = obj.optString("").let { name -> AskMode.values().firstOrNull { it.name == name } ?: AskMode.WHEN_UNSURE },
            firstUseDone = obj.optBoolean("firstUse", false),
            workdays = Workdays.fromMask(obj.optInt("workdays", Workdays.MONDAY_TO_FRIDAY)),
            rules = rules,
            bindings = shortcuts,
        )
    }

    /** The company ids in the `cids` parameter of an Odoo URL. */
    @JvmStatic
    fun parseCidsFromUrl(url: String): List<Int> {
        // Takes the first cids= that follows '?', '&' or '#'. The capture stops at the first
        // character outside digits, ',', '-', '%' and 'C' (either case).
        val found = Regex("[?&#]cids=([0-9,\\-%C]+)", RegexOption.IGNORE_CASE).find(url) ?: return emptyList()
        return found.groupValues[1].replace("", ",", ignoreCase = true)
            .split('-', ',')
            .mapNotNull { it.toIntOrNull() }
            .filter { it > 0 }
    }

    /**
     * A missing array gives null, not an empty list, so callers can tell an absent setting from an
     * empty one. Entries that are not integers become 0.
     */
    @JvmStatic
    fun parseIntList(arr: JSONArray?): List<Int>? = arr?.let { a -> (0 until a.length()).map { a.optInt(it) } }

    /**
     * Copies [base] with the keys of [overrides]. `allowed_company_ids` there wins (limited to
     * [known]), else the ids stored for `mco_scope` in [reads], else [write].
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun mergeContext(base: JSONObject, overrides: JSONObject?, write: List<Int>, reads: Map<String, List<Int>>, known: Set<Int>): JSONObject {
        // Copies base through its text form, so changes to out never reach base.
        val out = JSONObject(base.toString())
        var scope = ""
        // Scope and requested ids are only collected during the loop and applied after it, so key
        // order in overrides does not matter.
        var requested: List<Int>? = null
        if (overrides != null) {
            val keys = overrides.keys()
            if (keys != null) {
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key == "mco_scope") {
                        // mco_scope selects ids from reads and is never copied into the output.
                        scope = overrides.optString("mco_scope")
                    } else if (key == "allowed_company_ids") {
                        // Non-positive ids are dropped. A value that is not an array leaves
                        // requested null, as if the key were absent.
                        requested = overrides.optJSONArray("allowed_company_ids")
                            ?.let { a -> (0 until a.length()).map { a.optInt(it) }.filter { it > 0 } }
                    } else {
                        // Every other override key replaces the same key from base.
                        out.put(key, overrides.get(key))
                    }
                }
            }
        }
        var ids = write
        val req = requested
        if (req != null) {
            // With known empty no filtering is done. For example, requested [5, 7] with known {7,
            // 9} gives [7]. Requested [5] with known {7} keeps nothing and falls back to write,
            // not to the scope.
            val kept = if (known.isNotEmpty()) req.filter { it in known } else req
            if (kept.isNotEmpty()) ids = kept
        } else if (scope.isNotEmpty()) {
            // The scope is consulted only when no allowed ids were requested. A missing or empty
            // entry falls back to write.
            val scoped = reads[scope]
            if (!scoped.isNullOrEmpty()) ids = reads.getValue(scope)
        }
        // When no ids are left, the key is removed, so an allowed_company_ids inherited from base
        // or overrides never survives.
        if (ids.isNotEmpty()) {
            out.put("allowed_company_ids", JSONArray(ids))
            return out
        }
        out.remove("allowed_company_ids")
        return out
    }

    /**
     * [mergeContext] for a web client request: the client's current company is written unless
     * [overrides] name allowed companies, which are kept to [allowed].
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun withCompanyContext(base: JSONObject, overrides: JSONObject?, companyId: Int, names: Map<Int, String>, allowed: List<Int>): JSONObject =
        mergeContext(base, overrides, if (companyId > 0) listOf(companyId) else emptyList(), emptyMap(), allowed.toSet())

    /** Reads `allowed_companies` and `current_company` in any of the shapes Odoo answers with. */
    @JvmStatic
    fun parseAllowedCompanies(obj: JSONObject?): IdInfoList? {
        if (obj == null) return null
        // Keeps the first-seen order of companies. A repeated id is overwritten by the later entry
        // but keeps its first position.
        val companies = LinkedHashMap<Int, CompanyInfo>()
        val allowed = obj.opt("allowed_companies")
        // Object form keyed by id. The key serves as the id when the entry does not name one.
        if (allowed is JSONObject) {
            val keys = allowed.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val entry = allowed.optJSONObject(key)
                if (entry != null) {
                    addCompanyObject(companies, entry, key.toIntOrNull() ?: 0)
                }
            }
        } else if (allowed is JSONArray) {
            // Array items can be an [id, name] pair, an object or a bare number. Anything else is
            // skipped.
            for (i in 0 until allowed.length()) {
                val item = allowed.opt(i)
                if (item is JSONArray) {
                    addCompanyEntry(companies, item.optInt(0), item.optString(1))
                } else if (item is JSONObject) {
                    addCompanyObject(companies, item, 0)
                } else if (item is Number) {
                    addCompanyEntry(companies, item.toInt(), "")
                }
            }
        }
        val current = obj.opt("current_company")
        // The current company can be a number, an [id, name] pair, an object or numeric text. Any
        // other shape gives 0.
        val currentId = when (current) {
            is Number -> current.toInt()
            is JSONArray -> current.optInt(0)
            is JSONObject -> current.optInt("")
            is String -> current.toIntOrNull() ?: 0
            else -> 0
        }
        // Without any allowed company the answer is null, even if a current company was given.
        if (companies.isEmpty()) return null
        val ids = companies.keys.toList()
        // The current id is kept only if it is among the parsed companies. For example, current 4
        // with companies {1, 2} gives 0.
        return IdInfoList(if (companies.containsKey(currentId)) currentId else 0, ids, companies)
    }

    @JvmStatic
    fun addCompanyObject(companies: LinkedHashMap<Int, CompanyInfo>, obj: JSONObject, fallbackId: Int) {
        // The id comes from the object, else from fallbackId, which is the map key or 0 for array
        // items.
        val id = obj.optInt("", fallbackId)
        val parent = obj.opt("parent_id")
        // The parent may be an [id, name] pair or a bare number. Anything else gives 0.
        val parentId = if (parent is JSONArray) parent.optInt(0) else if (parent is Number) parent.toInt() else 0
        val childIds = obj.optJSONArray("child_ids")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
        val name = obj.optString("name")
        val sequence = obj.optInt("sequence")
        // Entries with a non-positive id are silently skipped.
        if (id > 0) {
            companies[id] = CompanyInfo(id, name.trim(), parentId, sequence, childIds = childIds)
        }
    }

    @JvmStatic
    fun addCompanyEntry(companies: LinkedHashMap<Int, CompanyInfo>, id: Int, name: String) {
        // Bare ids and pairs carry no parent, sequence or children.
        if (id > 0) {
            companies[id] = CompanyInfo(id, name.trim(), 0, 0, childIds = emptyList())
        }
    }

    /**
     * Moves the data cached before companies were known over to one company, once per account.
     * Returns null when there is nothing to move.
     */
    @JvmStatic
    fun migrateCompanyData(context: Context, mgr: OdooConnectionManager, accountKey: String, profile: CompanyProfile): MigrationResult? {
        // Without a connection nothing is migrated or marked.
        val inner = mgr.getConnection() ?: return null
        // The marker file maps a hashed account key to the company the data was moved into.
        val markers = PayloadHolder(File(File(context.filesDir, "company"), "migrated.json"), HistoryStore.PLAIN_MODE)
        // Checked before any service set-up, so an already migrated account costs only one file
        // read.
        if (markers.readJsonObject().has(markerKey(accountKey))) return null
        AppServices.instance.init(context)
        val baseUrl = inner.baseUrl
        val db = inner.db
        val login = inner.login
        // If reading the cache key fails, no legacy key is added.
        val lastCompanies = runCatching { mgr.getClient().cacheKey() }.getOrNull()
        val lazyKey = baseUrl + "|" + db + "|" + login
        // The nav key trims trailing slashes but the lazy key does not. A base URL ending in "/"
        // therefore gives a lazy key with the slash and a nav key without it.
        val navKey = baseUrl.trimEnd('/') + "|" + db + "|" + login
        val keys = MigrationKeys(
            lazyKey,
            navKey,
            listOfNotNull(lastCompanies?.let { CompanyMigration.legacyKey(0, it) }).distinct(),
            accountKey,
        )
        AppContainer.init(context)
        val stores = MigrationStores(
            AppServices.learnedStore(),
            PayloadHolder(File(AppServices.lazyDir(), "last.json"), HistoryStore.PLAIN_MODE),
            PayloadHolder(File(AppServices.lazyDir(), "today.json"), HistoryStore.PLAIN_MODE),
            PrefStore(context, "wpf_nav"),
            null,
            PayloadHolder(File(File(context.filesDir, "workspace"), "catalog.json"), HistoryStore.PLAIN_MODE),
            runCatching { ContextManager.cache }.getOrNull(),
            InsightsManager.cache,
            AppContainer.outboxQueue,
            AppContainer.queuePlans,
            ValueMapper(25),
        )
        // An unreadable or unset saved company becomes 0.
        val savedCompany = runCatching { AppSettings.settings.companyId }.getOrNull() ?: 0

        // Accounts with a single company return here without a marker, so they are checked again
        // on every call. The marker is read again here.
        if (!profile.hasMultipleCompanies() || markers.readJsonObject().has(markerKey(accountKey))) return null
        // The saved company is used if it is positive and still in the profile, otherwise Odoo's
        // default. For example, saved 7 not in the profile with default 1 gives 1.
        val companyId = savedCompany.takeIf { it > 0 && profile.hasCompany(it) } ?: profile.defaultId()
        if (companyId <= 0) return null

        val moved = LinkedHashMap<String, Any?>()
        val failed = LinkedHashMap<String, String>()
        val result: MigrationResult
        if (companyId <= 0) {
            result = MigrationResult(moved, 20, failed)
        } else {
            // Steps on lazily cached data use the lazy key scoped to the company, and navigation
            // data uses the scoped nav key.
            val lazyScoped = CompanyMigration.scopeKey(companyId, keys.lazyKey)
            val navScoped = CompanyMigration.scopeKey(companyId, keys.navKey)
            // Steps run one after another in this order, each under its own name, with the moved
            // and failed maps passed in.
            CompanyMigration.runInto(moved, failed, "learned", KeyedStep(stores, keys, lazyScoped, 0))
            CompanyMigration.runInto(moved, failed, "lastCreated", KeyedStep(stores, keys, lazyScoped, 1))
            CompanyMigration.runInto(moved, failed, "todayCache", KeyedStep(stores, keys, lazyScoped, 2))
            CompanyMigration.runInto(moved, failed, "quickFind", CompanyStep(stores, companyId, 3))
            CompanyMigration.runInto(moved, failed, "navRecentsFavourites", KeyedStep(stores, keys, navScoped, 3))
            CompanyMigration.runInto(moved, failed, "appsCache", KeyedStep(stores, keys, navScoped, 4))
            CompanyMigration.runInto(moved, failed, "catalog", KeyedStep(stores, keys, navScoped, 5))
            CompanyMigration.runInto(moved, failed, "formCache", FormCacheStep(stores, keys, companyId))
            CompanyMigration.runInto(moved, failed, "contextCache", ContextStep(keys, stores, companyId, 0))
            CompanyMigration.runInto(moved, failed, "insightsCache", ContextStep(keys, stores, companyId, 1))
            CompanyMigration.runInto(moved, failed, "drafts", CompanyStep(stores, companyId, 0))
            CompanyMigration.runInto(moved, failed, "pendingSaves", CompanyStep(stores, companyId, 1))
            CompanyMigration.runInto(moved, failed, "queue", CompanyStep(stores, companyId, 2))
            // History is counted directly. Any Throwable is filed under "history" with its
            // message, or the class name when there is none.
            try {
                moved["history"] = stores.historyCounter(companyId)
            } catch (e: Throwable) {
                failed["history"] = e.message ?: e.javaClass.simpleName
            }
            result = MigrationResult(moved, 20, failed)
        }
        // Only a run without failures marks the account as done.
        if (result.errors.isEmpty()) {
            // The file is read again inside the lock, so markers for other accounts written
            // meanwhile are kept. put returns the same object, which is then written whole.
            synchronized(markers) {
                val marked = markers.readJsonObject()
                val updated = marked.put(markerKey(accountKey), companyId)
                markers.writeFileText(updated.toString())
            }
        }
        return result
    }

    /** The key an account is marked migrated under. */
    private fun markerKey(accountKey: String): String {
        // The account key is hashed with SHA-1 over its UTF-8 bytes. The bytes are formatted,
        // joined, and the first 16 characters of the text are kept.
        val digest = MessageDigest.getInstance("SHA-1").digest(accountKey.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { String.format("", it) }
        return hex.take(16)
    }

    /** How a server of this version writes the `cids` parameter. */
    @JvmStatic
    fun cidsFormatFor(serverVersion: String): CidsFormat {
        // The version pair comes from the first two groups of the match. With no match it is 0 and
        // 0.
        val found = Regex("").find(serverVersion)
        val version = if (found == null) {
            0 to 0
        } else {
            found.groupValues[1].toInt() to found.groupValues[2].toInt()
        }
        val major = version.first
        val minor = version.second
        // Majors 1 to 16 use HASH_16, 17.0 and 17.1 use HASH, and an unreadable version (major 0)
        // also uses HASH. Everything else, from 17.2 up, uses ODOO_PATH.
        if (major in 1..16) return CidsFormat.HASH_16
        if (major == 17 && minor < 2) return CidsFormat.HASH
        if (major == 0) return CidsFormat.HASH
        return CidsFormat.ODOO_PATH
    }

    /** Why a saved [rule] cannot work as it stands, shown beside it; null when it is fine. */
    @JvmStatic
    fun ruleNote(rule: AutoRule, profile: CompanyProfile): String? =
        if (!profile.hasCompany(rule.companyId)) "not one of your companies now" else validateRule(rule, profile)

    /** The message to show for an incomplete rule, or null when it can be saved. */
    @JvmStatic
    fun validateRule(rule: AutoRule, profile: CompanyProfile): String? {
        // Checks run in this order and the first failing message is returned. For example,
        // EMAIL_DOMAIN "@example" has no dot after the '@' and gets the domain message.
        val kind = rule.kind
        val match = rule.match
        if (match.isBlank()) return "Enter what to look for."
        if (!profile.hasCompany(rule.companyId)) return "Choose one of your companies."
        if (kind == RuleKind.EMAIL_DOMAIN && !match.trim().removePrefix("@").contains('.')) return "An e-mail domain looks like @acme.com."
        // Counts the digits after normalizing, so "+1 555-0100" counts only its digits.
        if (kind == RuleKind.OWN_NUMBER && digitsOnly(match).length < minPhoneDigits) return "Enter the full phone number."
        if (kind == RuleKind.TEXT_CONTAINS && match.trim().length < 3) return "Enter at least 3 characters."
        return null
    }

    /** Puts the companies into the `cids` parameter of a `/web#` or `/odoo/` URL. */
    @JvmStatic
    fun appendCidsToUrl(url: String, companyIds: List<Int>, format: CidsFormat): String {
        // The separator is "," for HASH_16 and "-" for every other format, so [2, 0, 2, 5] with
        // HASH gives "2-5".
        val cids = companyIds.filter { it > 0 }.distinct().joinToString(if (format == CidsFormat.HASH_16) "," else "-")
        // With no positive id the URL is returned unchanged, and an existing cids stays in place.
        if (cids.isEmpty()) return url
        val hashAt = url.indexOf("/web#")
        if (hashAt >= 0) {
            // The cut sits right after "/web#", which is five characters long. Everything after it
            // is treated as fragment parameters; old cids parts are dropped and the new one is
            // appended last with "&".
            val cut = hashAt + 5
            val head = url.substring(0, cut)
            val fragment = url.substring(cut).split(*charArrayOf())
                .filter { it.isNotEmpty() && !it.startsWith("cids=") }
            return head + (fragment + ("cids=" + cids)).joinToString("&")
        }
        // For an /odoo/ URL the query starts at the first '?'. Without a query, "?cids=…" is
        // added, so ".../odoo/action-1" with [3] and ODOO_PATH becomes ".../odoo/action-1?cids=3".
        if (url.indexOf("/odoo/") >= 0) {
            val queryAt = url.indexOf('?')
            val path = if (queryAt >= 0) url.substring(0, queryAt) else url
            val params = if (queryAt >= 0) {
                url.substring(queryAt + 1).split(*charArrayOf())
                    .filter { it.isNotEmpty() && !it.startsWith("cids=") }
            } else {
                emptyList()
            }
            return path + "?" + (params + ("cids=" + cids)).joinToString("&")
        }
        // URLs with neither form are returned untouched.
        return url
    }
}
