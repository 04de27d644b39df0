/*
 * Validates, evaluates and serialises user-defined rules that turn one captured message into field
 * values, tags, a priority, a follow-up, a note and a suggested record type. parseRules and
 * parseRule read untrusted JSON into SmartRule objects and collect error messages instead of
 * throwing. ruleToJson writes the same shape back, and evaluate sends each rule through ruleToJson
 * and then parseRule so every rule gets the same checks as an import. evaluate tests conditions in
 * a fixed order, and the first rule to write a value keeps it. Each keyword is compiled once into
 * a boundary-aware regex that all threads share through a synchronized cache.
 */
package app.rules

import app.calls.TextNormalizer
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom
import kotlin.math.floor

object SmartRules {

    /**
     * parseRules compares this with an object's "format" value. An object with a different format
     * is rejected whole, and an object with no "format" key is accepted.
     */
    private const val FORMAT = "osa.smartRules"
    /**
     * parseRules reads only this many rules and reports one error for the rest.
     */
    private const val MAX_RULES_PER_ODOO = 100

    /**
     * Pairs each source key with its display label. The order of the pairs sets the order of
     * SOURCE_KEYS and of the keys listed in the unknown-source error.
     */
    @JvmField
    val SOURCE_LABELS = listOf(
        "whatsapp" to "WhatsApp",
        "gmail" to "Gmail",
        "outlook" to "Outlook",
        "linkedin" to "LinkedIn",
        "instagram" to "Instagram",
        "web" to "Other web page",
        "manual" to "Blank form / typed by hand"
    )
    /**
     * parseRule lowercases a source and then accepts it only if it is one of these keys.
     */
    val SOURCE_KEYS = ArrayList(SOURCE_LABELS.map { it.first })

    /**
     * The allowed condition types and suggestType values. They are compared exactly, and parseRule
     * does not lowercase them, so "Lead" is rejected.
     */
    val RECORD_TYPES = listOf("lead", "contact", "applicant", "task", "todo", "ticket", "meeting")

    /**
     * A lowercase letter or underscore, then up to 62 lowercase letters, digits or underscores, so
     * 1 to 63 characters in all. "Name" fails because of its capital letter.
     */
    val FIELD_NAME_PATTERN = Regex("^[a-z_][a-z0-9_]{0,62}$")

    /** Fields a rule must never write. */
    val RESERVED_FIELDS: Set<String> = setOf(
        "id", "display_name", "create_uid", "create_date", "write_uid", "write_date",
        "__last_update", "message_ids", "activity_ids", "message_follower_ids",
        "website_message_ids", "company_id", "active",
        "__proto__", "constructor", "prototype"
    )

    /**
     * parseRule checks a priority against this set after lowercasing it and turning each run of
     * '_' or '-' into a space. For example, "Very_High" becomes "very high" and passes.
     */
    val PRIORITIES = setOf("low", "medium", "normal", "high", "very high", "urgent", "0", "1", "2", "3")

    /**
     * When a rule has more keys than this, parseRule reports an error and keeps only the first
     * ones in the JSON object's key order.
     */
    const val MAX_FIELDS_PER_RULE = 20

    /** Curated presets offered to the user. */
    @JvmField
    val BUILT_IN_RULES: List<RulePreset> = listOf(
        RulePreset(
            "quote",
            "Price / quotation enquiry",
            "Priority High and a follow-up call tomorrow when a lead asks for a price or a quotation (English, Hinglish, Hindi, Gujarati words).",
            createRule(
                "Price / quotation enquiry",
                RuleConditions(
                    types = listOf("lead"),
                    anyKeywords = listOf("price", "prices", "pricing", "quotation", "quote", "rate", "rates", "cost", "bhav", "bhaav", "kimat", "kimmat", "\u092d\u093e\u0935", "\u0915\u0940\u092e\u0924", "\u0926\u093e\u092e", "\u0930\u0947\u091f", "\u0915\u094b\u091f\u0947\u0936\u0928", "\u0aad\u0abe\u0ab5", "\u0a95\u0abf\u0a82\u0aae\u0aa4", "\u0a95\u0acb\u0a9f\u0ac7\u0ab6\u0aa8", "\u0ab0\u0ac7\u0a9f")
                ),
                RuleAction(
                    priority = "High",
                    followUp = RuleFollowUp(1, "Call", "Call about the quotation")
                )
            )
        ),
        RulePreset(
            "support",
            "Support words: suggest a ticket",
            "\"not working\", \"complaint\", \"refund\", \"issue\" (also \u0936\u093f\u0915\u093e\u092f\u0924, \u0916\u0930\u093e\u092c, \u0aab\u0ab0\u0abf\u0aaf\u0abe\u0aa6, \u0a96\u0ab0\u0abe\u0aac ...) suggest creating a helpdesk ticket instead.",
            createRule(
                "Support request",
                RuleConditions(
                    anyKeywords = listOf("not working", "stopped working", "complaint", "complain", "refund", "issue", "problem", "broken", "defect", "defective", "damaged", "repair", "warranty", "kharab", "band ho gaya", "\u0936\u093f\u0915\u093e\u092f\u0924", "\u0916\u0930\u093e\u092c", "\u0930\u093f\u092b\u0902\u0921", "\u0938\u092e\u0938\u094d\u092f\u093e", "\u0915\u093e\u092e \u0928\u0939\u0940\u0902 \u0915\u0930*", "\u0a96\u0ab0\u0abe\u0aac", "\u0aab\u0ab0\u0abf\u0aaf\u0abe\u0aa6", "\u0ab0\u0abf\u0aab\u0a82\u0aa1", "\u0ab8\u0aae\u0ab8\u0acd\u0aaf\u0abe", "\u0a95\u0abe\u0aae \u0aa8\u0aa5\u0ac0 \u0a95\u0ab0*", "\u0aac\u0a82\u0aa7 \u0aa5\u0a88 \u0a97\u0aaf\u0ac1\u0a82")
                ),
                RuleAction(suggestCreate = "ticket")
            )
        ),
        RulePreset(
            "urgent",
            "Urgent / ASAP: priority High",
            "\"urgent\", \"asap\", \"immediately\" (also \u091c\u0932\u094d\u0926\u0940, \u0924\u0941\u0930\u0902\u0924, \u0aa4\u0abe\u0aa4\u0acd\u0a95\u0abe\u0ab2\u0abf\u0a95) set the priority to High.",
            createRule(
                "Urgent",
                RuleConditions(
                    anyKeywords = listOf("urgent", "urgently", "asap", "immediately", "emergency", "jaldi", "turant", "\u0924\u0941\u0930\u0902\u0924", "\u091c\u0932\u094d\u0926\u0940", "\u0905\u0930\u094d\u091c\u0947\u0902\u091f", "\u0924\u0924\u094d\u0915\u093e\u0932", "\u0aa4\u0abe\u0aa4\u0acd\u0a95\u0abe\u0ab2\u0abf\u0a95", "\u0a9c\u0ab2\u0acd\u0aa6\u0ac0", "\u0a85\u0ab0\u0acd\u0a9c\u0aa8\u0acd\u0a9f", "\u0aa4\u0ab0\u0aa4")
                ),
                RuleAction(priority = "High")
            )
        ),
        RulePreset(
            "linkedin",
            "LinkedIn: source \"LinkedIn\"",
            "Leads and applicants captured on LinkedIn get the Odoo source \"LinkedIn\" (an existing UTM source; nothing is created).",
            createRule(
                "From LinkedIn",
                RuleConditions(
                    types = listOf("lead", "applicant"),
                    sources = listOf("linkedin")
                ),
                RuleAction(setValues = mapOf("source_id" to "LinkedIn"))
            )
        ),
        RulePreset(
            "site_visit",
            "Site visit request",
            "\"site visit\", \"survey\" or \"inspection\" set a follow-up \"Site visit\" in 2 days.",
            createRule(
                "Site visit request",
                RuleConditions(
                    types = listOf("lead"),
                    anyKeywords = listOf("site visit", "survey", "inspection")
                ),
                RuleAction(followUp = RuleFollowUp(2, "Site visit", "Site visit"))
            )
        ),
        RulePreset(
            "subsidy",
            "Subsidy or net-metering enquiry",
            "\"subsidy\" or \"net metering\" adds the tag Subsidy and a call tomorrow.",
            createRule(
                "Subsidy or net-metering enquiry",
                RuleConditions(
                    types = listOf("lead"),
                    anyKeywords = listOf("subsidy", "net metering", "net-metering", "netmetering")
                ),
                RuleAction(
                    tagNames = listOf("Subsidy"),
                    followUp = RuleFollowUp(1, "Call", "Call about the subsidy")
                )
            )
        ),
        RulePreset(
            "service_complaint",
            "Service complaint",
            "Words like \"not generating\" or \"low output\" suggest a ticket and set the priority to High.",
            createRule(
                "Service complaint",
                RuleConditions(
                    anyKeywords = listOf("not generating", "low output", "inverter error", "service complaint", "no generation")
                ),
                RuleAction(priority = "High", suggestCreate = "ticket")
            )
        )
    )

    // ------------------------------------------------------------------
    // Keyword matching
    // ------------------------------------------------------------------

    /** Compiled keyword patterns, keyed by case mode and keyword; null when a keyword gives no pattern. */
    val KEYWORD_CACHE = KeywordCache(64, 0.75f, true, 0)

    /** Whole-word match where a trailing `*` indicates the word root. Uses Unicode
     *  letter/mark/digit boundaries so Hindi and Gujarati words do not match inside
     *  longer words. */
    fun matchesKeyword(text: String?, kw: String, caseSensitive: Boolean): Boolean {
        // The case mode is part of the key because IGNORE_CASE is compiled into the regex. The
        // same keyword therefore gets one cached pattern for each mode.
        val cacheKey = (if (caseSensitive) "c:" else "i:") + kw
        // A null regex is itself a cached value that means "this keyword never matches". This flag
        // records that the key was found, which a null lookup alone could not tell apart from a
        // missing key.
        var cached = false
        var regex: Regex? = null
        // The lock covers only the map access and compiling happens outside it. Two threads may
        // compile the same keyword, and the later put stores an equal pattern.
        synchronized(KEYWORD_CACHE) {
            if (KEYWORD_CACHE.containsKey(cacheKey)) {
                regex = KEYWORD_CACHE[cacheKey] as Regex?
                cached = true
            }
        }
        if (!cached) {
            // The keyword is normalized the same way as the text on the return line, so both are
            // compared in one form. A trailing '*' turns the keyword into a prefix.
            var word = normalizeText(kw).trim()
            val prefix = word.endsWith("*")
            // For example, "repair*" becomes "repair" with the prefix flag set, so it also matches
            // "repairs" and "repaired".
            if (prefix) word = word.dropLast(1).trim()
            // A keyword that is empty after trimming, such as "*" or blanks, stores null and never
            // matches.
            regex = if (word.isEmpty()) null else {
                // Each word is escaped, and each gap between words matches any run of whitespace.
                // "not working" therefore also matches "not\n  working".
                val body = word.split(Regex("\\s+")).joinToString("\\s+") { Regex.escape(it) }
                try {
                    // The lookbehind and lookahead reject a letter, combining mark, digit,
                    // underscore or zero-width (non-)joiner on either side, so "rate" does not
                    // match inside "separate" or "rated". In prefix mode, extra word characters
                    // may follow before the lookahead.
                    Regex(
                        "(?<![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d])" + body +
                            (if (prefix) "[\\p{L}\\p{M}\\p{N}_\\u200c\\u200d]*" else "") +
                            "(?![\\p{L}\\p{M}\\p{N}_\\u200c\\u200d])",
                        if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
                    )
                } catch (e: Exception) {
                    // A keyword that fails to compile is cached as null. It never matches and is
                    // not compiled again.
                    null
                }
            }
            synchronized(KEYWORD_CACHE) { KEYWORD_CACHE[cacheKey] = regex }
        }
        // The text is normalized on every call, and a null text is treated as empty.
        return regex?.containsMatchIn(normalizeText(text)) == true
    }

    // ------------------------------------------------------------------
    // Evaluation
    // ------------------------------------------------------------------

    /**
     * Evaluates the rules in order against one captured message. The first rule that sets a
     * field, proposes a follow-up or suggests a record type wins; later ones are reported as skipped.
     */
    fun evaluate(rules: List<SmartRule>, input: RuleCapture): RuleOutcome {
        val type = input.typeId
        // The subject and text are joined by a newline, and empty parts are dropped. Because a
        // keyword's space also matches a newline, "site visit" matches a subject ending in "site"
        // followed by a text starting with "visit".
        val text = normalizeText(listOf(input.subject, input.text).filter { it.isNotEmpty() }.joinToString("\n"))
        // values and setBy collect writes from all rules in rule order. setBy records the rule
        // that wrote each key, for later skip messages.
        val values = LinkedHashMap<String, Any>()
        val setBy = LinkedHashMap<String, RuleRef>()
        val tagNames = ArrayList<String>()
        // Keyed by the lowercased tag, so tags merge without regard to case.
        val tagSetBy = LinkedHashMap<String, RuleRef>()
        val notes = ArrayList<RuleNote>()
        val fired = ArrayList<Fired>()
        val skipped = ArrayList<Skipped>()
        var followUp: ProposedFollowUp? = null
        var suggestion: SuggestOutput? = null

        // The index makes an unnamed rule "Rule n" by position. The round-trip also lowercases the
        // priority, so a preset's "High" comes out as "high", and an id that fails parseRule's
        // pattern gets a new random id on each call.
        for ((index, original) in rules.withIndex()) {
            // Round-trip through JSON so every rule is validated the same way as an import.
            val rule = parseRule(index, ruleToJson(original)).rule ?: continue
            val id = rule.id
            val name = rule.name
            val action = rule.action
            // A rule that is switched off still appears in the skipped list with a reason.
            if (!rule.enabled) {
                skipped.add(Skipped(id, name, "switched off"))
                continue
            }
            val conditions = rule.conditions
            val caseSensitive = conditions.caseSensitive
            // The conditions are checked in this order: types, sources, domains, any, all, none.
            // The first one that fails gives the reason, and the later ones are not tested. An
            // empty list sets no limit.
            val reason: String? = run {
                if (conditions.types.isNotEmpty() && !conditions.types.contains(type)) {
                    return@run "only for " + conditions.types.joinToString(", ")
                }
                if (conditions.sources.isNotEmpty() && !conditions.sources.contains(input.source)) {
                    return@run "only for captures from " + conditions.sources.joinToString(", ")
                }
                if (conditions.fromDomains.isNotEmpty()) {
                    val senderDomains = input.emails.map { email ->
                        Regex("@([a-z0-9\\u00a1-\\uffff.-]+)").find(email.lowercase(Locale.ROOT))
                            ?.groupValues?.get(1)?.trimEnd('.') ?: ""
                    }.filter { it.isNotEmpty() }
                    // A domain passes if it is equal to an allowed domain or is a subdomain of
                    // one. "example.com" accepts "mail.example.com" but not "badexample.com". With
                    // no sender addresses, nothing passes.
                    val fromAllowed = senderDomains.any { domain ->
                        conditions.fromDomains.any { domain == it || domain.endsWith(".$it") }
                    }
                    if (!fromAllowed) {
                        return@run "the sender is not from " + conditions.fromDomains.joinToString(", ")
                    }
                }
                // At least one of the "any" keywords must match.
                if (conditions.anyKeywords.isNotEmpty() &&
                    conditions.anyKeywords.none { matchesKeyword(text, it, caseSensitive) }
                ) {
                    return@run "none of its keywords is in the text"
                }
                // Every "all" keyword must match, and the first missing one is named in the
                // reason.
                val missing = conditions.allKeywords.firstOrNull { !matchesKeyword(text, it, caseSensitive) }
                if (missing != null) return@run "the keyword \"$missing\" is missing"
                // Any match of a "none" keyword skips the rule, and the reason names the first
                // keyword found.
                val excluded = conditions.noneKeywords.firstOrNull { matchesKeyword(text, it, caseSensitive) }
                if (excluded != null) return@run "the text contains the excluded word \"$excluded\""
                null
            }
            if (reason != null) {
                skipped.add(Skipped(id, name, reason))
                continue
            }

            val ref = RuleRef(id, name)
            val effects = ArrayList<ContentItem>()
            // A copy, so that adding the priority does not change the rule itself. A "priority"
            // key in setValues takes precedence over action.priority.
            val fields = LinkedHashMap<String, Any>(action.setValues)
            if (action.priority.isNotEmpty() && !fields.containsKey("priority")) {
                fields["priority"] = action.priority
            }
            for ((key, value) in fields) {
                // A field the user filled in is skipped for every rule. It is never written to
                // values, so each later rule also reports it as skipped.
                if (input.userSet.contains(key)) {
                    effects.add(SkipField(key, "you already filled it in"))
                    continue
                }
                // The first rule to set a key keeps its value. Later rules record which rule set
                // it first.
                if (values.containsKey(key)) {
                    effects.add(SkipField(key, "already set by \"" + setBy.getValue(key).name + "\""))
                } else {
                    values[key] = value
                    setBy[key] = ref
                    effects.add(SetField(value, key))
                }
            }
            // The first spelling of a tag is kept. A repeat in another case adds nothing and no
            // effect entry.
            for (tag in action.tagNames) {
                val tagKey = tag.lowercase(Locale.ROOT)
                if (!tagSetBy.containsKey(tagKey)) {
                    tagSetBy[tagKey] = ref
                    tagNames.add(tag)
                    effects.add(Tag(tag))
                }
            }
            // Only the first follow-up proposed is kept. Later ones are reported as skipped under
            // the key "followUp".
            val proposal = action.followUp
            if (proposal != null) {
                val current = followUp
                if (current == null) {
                    followUp = ProposedFollowUp(proposal, id, name)
                    effects.add(FollowUpProposed(proposal))
                } else {
                    effects.add(SkipField("followUp", "already proposed by \"" + current.name + "\""))
                }
            }
            // Notes are not merged: every fired rule with a note adds one.
            if (action.note.isNotEmpty()) {
                notes.add(RuleNote(id, name, action.note))
                effects.add(Note(action.note))
            }
            val suggestType = action.suggestCreate
            // A suggestion equal to the current type is ignored. For example, "ticket" on a ticket
            // capture adds nothing. The first other suggestion wins.
            if (suggestType.isNotEmpty() && suggestType != type && suggestion == null) {
                suggestion = SuggestOutput(suggestType, id, name)
                effects.add(TypeSuggestion(suggestType))
            }
            // A rule counts as fired even when every one of its effects was skipped.
            fired.add(Fired(id, name, effects))
        }
        return RuleOutcome(values, setBy, tagNames, tagSetBy, followUp, notes, suggestion, fired, skipped)
    }

    // ------------------------------------------------------------------
    // Parsing
    // ------------------------------------------------------------------

    /** Reads a JSON array, a list or comma/newline separated text into trimmed, distinct,
     *  non-empty strings of at most [maxLength] characters, keeping at most [maxCount]. */
    fun readStringList(raw: Any?, maxCount: Int, maxLength: Int): List<String> {
        // JSON arrays and lists are read item by item. Text is split on commas and newlines, so
        // "a, b\nc" gives "a", "b" and "c" after trimming. Any other type gives an empty list.
        val items: List<*> = when (raw) {
            is JSONArray -> (0 until raw.length()).map { raw.opt(it) }
            is List<*> -> raw
            is String -> Regex("[,\n]").split(raw, 0)
            else -> emptyList<Any?>()
        }
        // JSON null becomes "" and is dropped. Duplicates are removed after truncation, so two
        // values with the same first maxLength characters become one. The count limit comes last,
        // so duplicates use no slots. The duplicate check is case-sensitive.
        return items
            .map { item -> normalizeText(item?.takeUnless { it == JSONObject.NULL }?.toString()).trim() }
            .filter { it.isNotEmpty() }
            .map { it.take(maxLength) }
            .distinct()
            .take(maxCount)
    }

    /** The value of [key] as text, or "" when it is missing or null. */
    fun optText(key: String, obj: JSONObject): String {
        // Missing keys and JSON null give "". Numbers and booleans become their text, so 5 gives
        // "5".
        val value = obj.opt(key)
        if (value != null && value != JSONObject.NULL) {
            if (value is String) return value
            return value.toString()
        }
        return ""
    }

    /** The presets under the getter RuleEditHandler calls. */
    fun getBUILT_IN_RULES(): List<RulePreset> = BUILT_IN_RULES

    @JvmStatic
    fun randomId(): String {
        // A non-negative random long in base 36, cut to 8 characters and padded with '0' if
        // shorter, then the last 4 base-36 digits of the current time. With the "r" that makes 13
        // lowercase characters, which fits the id pattern parseRule accepts.
        val random = ThreadLocalRandom.current().nextLong(0L, Long.MAX_VALUE).toString(36).take(8).padStart(8, '0')
        val time = System.currentTimeMillis().toString(36)
        return "r" + random + time.takeLast(4)
    }

    /**
     * A null string is treated as empty before normalizing.
     */
    fun normalizeText(s: String?): String = TextNormalizer.normalize(s ?: "")

    /** Validates one untrusted rule object; problems are reported as errors, never thrown. */
    @JvmStatic
    fun parseRule(index: Int, raw: Any?): Normalized {
        // Only a value that is not a JSON object gives a null rule. Any other rule is returned
        // together with every error found.
        val errors = ArrayList<String>()
        val obj = raw as? JSONObject
            ?: return Normalized(null, listOf("Rule " + (index + 1) + ": not a rule object."))
        // A missing "when" or "then" is read as an empty object, so it means no conditions or no
        // action.
        val whenObj = obj.optJSONObject("when") ?: JSONObject()
        val thenObj = obj.optJSONObject("then") ?: JSONObject()
        // The name is capped at 80 characters. An empty name becomes "Rule n", counted from 1, and
        // the label starts every error message.
        val trimmedName = normalizeText(optText("name", obj)).trim().take(80)
        val name = if (trimmedName.isEmpty()) "Rule " + (index + 1) else trimmedName
        val label = "Rule \"$name\""

        // At most 20 types of 40 characters. Unknown types are dropped with an error, but the rule
        // is kept.
        val types = readStringList(whenObj.opt("types"), 20, 40).filter { recordType ->
            if (RECORD_TYPES.contains(recordType)) {
                true
            } else {
                errors.add("$label: unknown record type \"$recordType\".")
                false
            }
        }
        // Sources are lowercased before the check, so "Gmail" is accepted as "gmail".
        val sources = readStringList(whenObj.opt("sources"), 10, 20)
            .map { it.lowercase(Locale.ROOT) }
            .filter { source ->
                if (SOURCE_KEYS.contains(source)) {
                    true
                } else {
                    errors.add("$label: unknown source \"$source\" (use " + SOURCE_KEYS.joinToString(", ") + ").")
                    false
                }
            }
        // A leading '@' is removed, so "@Example.COM" becomes "example.com". The pattern needs at
        // least one dot between non-empty labels, so "localhost" is rejected.
        val fromDomains = readStringList(whenObj.opt("fromDomains"), 20, 120)
            .map { it.lowercase(Locale.ROOT).removePrefix("@") }
            .filter { domain ->
                if (Regex("^[a-z0-9\\u00a1-\\uffff-]+(\\.[a-z0-9\\u00a1-\\uffff-]+)+$").matches(domain)) {
                    true
                } else {
                    errors.add("$label: \"$domain\" is not an e-mail domain.")
                    false
                }
            }

        val setValues = LinkedHashMap<String, Any>()
        val setObj = thenObj.optJSONObject("set") ?: JSONObject()
        val keys = setObj.keys().asSequence().toList()
        // Reports too many fields, then the loop reads only the first MAX_FIELDS_PER_RULE keys.
        if (keys.size > MAX_FIELDS_PER_RULE) errors.add("$label: at most 20 fields per rule.")
        for (key in keys.take(MAX_FIELDS_PER_RULE)) {
            // A key's format is checked before the reserved list. A key that fails either check is
            // left out of setValues.
            if (!FIELD_NAME_PATTERN.matches(key)) {
                errors.add("$label: \"$key\" is not an Odoo field name.")
                continue
            }
            if (RESERVED_FIELDS.contains(key)) {
                errors.add("$label: the field \"$key\" cannot be set by a rule.")
                continue
            }
            val value = setObj.opt(key)
            // Null and empty-string values are dropped without an error.
            if (value == null || value == JSONObject.NULL) continue
            if (value is String && value.isEmpty()) continue
            // Arrays become up to 20 names of 200 characters, and an empty result drops the key.
            // NaN and infinite numbers are rejected. Text is normalized, trimmed and capped at
            // 200. Nested objects are an error.
            when (value) {
                is JSONArray -> {
                    val items = readStringList(value, 20, 200)
                    if (items.isNotEmpty()) setValues[key] = items
                }
                is Number -> {
                    if (value.toDouble().isFinite()) {
                        setValues[key] = value
                    } else {
                        errors.add("$label: invalid number for \"$key\".")
                    }
                }
                is Boolean -> setValues[key] = value
                is String -> setValues[key] = normalizeText(value).trim().take(200)
                else -> errors.add(
                    "$label: the value of \"$key\" must be text, a number, true/false or a list of names."
                )
            }
        }

        // At most 20 tags of 60 characters, de-duplicated as given.
        val tagNames = readStringList(thenObj.opt("tagNames"), 20, 60)

        val rawPriority = thenObj.opt("priority")
        // Any type is turned into text, so the number 2 gives "2", which is an allowed priority.
        var priority = (if (rawPriority != null && rawPriority != JSONObject.NULL) rawPriority.toString() else "")
            .trim()
            .lowercase(Locale.ROOT)
            .replace(Regex("[_-]+"), " ")
        // An invalid priority is reported and cleared, so the rule then sets no priority.
        if (priority.isNotEmpty() && !PRIORITIES.contains(priority)) {
            errors.add("$label: priority must be Low, Medium, High or Very high.")
            priority = ""
        }

        val followObj = thenObj.optJSONObject("followUp")
        val followUp: RuleFollowUp? = if (followObj != null) {
            val rawDays = followObj.opt("days")
            val days: Int? = when {
                // Only whole numbers count: 2.0 gives 2, while 2.5 gives null and an error. Text
                // must parse as an integer, so "3" is read but "3.0" is not.
                rawDays is Number && rawDays.toDouble() == floor(rawDays.toDouble()) -> rawDays.toInt()
                rawDays is String -> rawDays.trim().toIntOrNull()
                else -> null
            }
            // Days from 0 to 365, both included. A missing "days" also fails here, so the rule
            // gets an error and no follow-up. The activity type and summary may be empty.
            if (days != null && days >= 0 && days <= 365) {
                RuleFollowUp(
                    days,
                    normalizeText(optText("activityType", followObj)).trim().take(60),
                    normalizeText(optText("summary", followObj)).trim().take(120)
                )
            } else {
                errors.add("$label: follow-up days must be a whole number from 0 to 365.")
                null
            }
        } else {
            null
        }

        val note = normalizeText(optText("note", thenObj)).trim().take(500)

        val rawSuggest = thenObj.opt("suggestType")
        // Not lowercased, so a type must already match RECORD_TYPES exactly. It is stored as the
        // action's suggestCreate.
        var suggestType = (if (rawSuggest != null && rawSuggest != JSONObject.NULL) rawSuggest.toString() else "").trim()
        if (suggestType.isNotEmpty() && !RECORD_TYPES.contains(suggestType)) {
            errors.add("$label: cannot suggest the unknown record type \"$suggestType\".")
            suggestType = ""
        }

        val rawId = optText("id", obj)
        // An id is kept only if it is "r" followed by 4 to 24 lowercase letters or digits.
        // Otherwise a new random id is made.
        val id = if (!Regex("^r[a-z0-9]{4,24}$").matches(rawId)) randomId() else rawId

        // A rule is enabled unless "enabled" is the boolean false, so a missing key, "false" as
        // text or 0 all count as enabled. caseSensitive needs the boolean true. Each keyword list
        // holds at most 60 keywords of 80 characters.
        val rule = SmartRule(
            id,
            name,
            obj.opt("enabled") != false,
            RuleConditions(
                types,
                sources,
                readStringList(whenObj.opt("anyKeywords"), 60, 80),
                readStringList(whenObj.opt("allKeywords"), 60, 80),
                readStringList(whenObj.opt("noneKeywords"), 60, 80),
                fromDomains,
                whenObj.opt("caseSensitive") == true
            ),
            RuleAction(setValues, tagNames, priority, followUp, note, suggestType)
        )
        // A rule with no effect is still returned, but with an error.
        if (setValues.isEmpty() && tagNames.isEmpty() && priority.isEmpty() && followUp == null &&
            note.isEmpty() && suggestType.isEmpty()
        ) {
            errors.add(
                "$label: it does not do anything yet (add a field value, tags, priority, follow-up, note or a suggestion)."
            )
        }
        return Normalized(rule, errors)
    }

    /** Builds an enabled rule whose id is derived from its name. */
    fun createRule(name: String, conditions: RuleConditions, action: RuleAction): SmartRule {
        // The String hash is read as unsigned and written in base 36, padded to 5 digits. For
        // example, hash 0 gives "r00000". Names with equal hashes share an id.
        val hash = name.hashCode().toUInt().toString(36)
        return SmartRule("r" + hash.padStart(5, '0'), name, true, conditions, action)
    }

    /** Reads an exported rules object or a plain JSON array of rules. Each rule is
     *  validated on its own; malformed ones are skipped with an error, never thrown. */
    fun parseRules(parsed: Any?): Validated {
        // A wrapping object is checked for format and then opened at "rules". A bare array is read
        // directly. An object without "rules" leads to "Expected a list of rules."
        var raw = parsed
        if (raw is JSONObject) {
            if (raw.has("format") && optText("format", raw) != FORMAT) {
                return Validated(emptyList(), listOf("This file is not an export of smart rules."))
            }
            raw = raw.opt("rules")
        }
        if (raw !is JSONArray) return Validated(emptyList(), listOf("Expected a list of rules."))

        val errors = mutableListOf<String>()
        // Too many rules is reported, but the first MAX_RULES_PER_ODOO are still read.
        if (raw.length() > MAX_RULES_PER_ODOO) errors.add(
            "At most $MAX_RULES_PER_ODOO rules are allowed (found ${raw.length()})."
        )

        val seenIds = HashSet<String>()
        val rules = mutableListOf<SmartRule>()
        for (i in 0 until minOf(raw.length(), MAX_RULES_PER_ODOO)) {
            val parsedRule = parseRule(i, raw.opt(i))
            errors.addAll(parsedRule.errors)
            // Rules with errors are kept. Only entries that are not objects are dropped.
            var rule = parsedRule.rule ?: continue
            // The first rule with an id keeps it. A later duplicate gets a random id, which is
            // then added to the seen ids.
            if (!seenIds.add(rule.id)) {
                rule = rule.copy(id = randomId())
                seenIds.add(rule.id)
            }
            rules.add(rule)
        }
        return Validated(rules, errors)
    }

    // ------------------------------------------------------------------
    // Serialisation
    // ------------------------------------------------------------------
    fun rulesToJson(rules: List<SmartRule>): JSONArray = JSONArray().also { arr ->
        rules.forEach { arr.put(ruleToJson(it)) }
    }

    /**
     * Writes the shape parseRule reads. The action's suggestCreate goes under "suggestType". An
     * empty priority, note or suggestion is left out, while empty lists are still written.
     */
    @JvmStatic
    fun ruleToJson(rule: SmartRule): JSONObject = JSONObject().apply {
        put("id", rule.id)
        put("name", rule.name)
        put("enabled", rule.enabled)
        put("when", JSONObject().apply {
            put("types", JSONArray(rule.conditions.types))
            put("sources", JSONArray(rule.conditions.sources))
            put("anyKeywords", JSONArray(rule.conditions.anyKeywords))
            put("allKeywords", JSONArray(rule.conditions.allKeywords))
            put("noneKeywords", JSONArray(rule.conditions.noneKeywords))
            put("fromDomains", JSONArray(rule.conditions.fromDomains))
            put("caseSensitive", rule.conditions.caseSensitive)
        })
        put("then", JSONObject().apply {
            put("set", JSONObject().apply {
                // List values are wrapped in a JSONArray so that parseRule reads them back as name
                // lists. Other values are written as they are.
                rule.action.setValues.forEach { (k, v) -> put(k, if (v is List<*>) JSONArray(v) else v) }
            })
            put("tagNames", JSONArray(rule.action.tagNames))
            if (rule.action.priority.isNotEmpty()) put("priority", rule.action.priority)
            rule.action.followUp?.let {
                put("followUp", JSONObject().put("days", it.days).put("activityType", it.activityType).put("summary", it.summary))
            }
            if (rule.action.note.isNotEmpty()) put("note", rule.action.note)
            if (rule.action.suggestCreate.isNotEmpty()) put("suggestType", rule.action.suggestCreate)
        })
    }
}
