/*
 * Turns one record's field values, plus text taken from the form context, into a list of findings,
 * each with a severity, a stable key and sometimes a fix holding the new field value. review()
 * looks up the field layout of the record type in recordTypes and runs up to seven checks in a
 * fixed order: phone, e-mail, names, website, regional identifiers, amounts and completeness. The
 * form context decides which checks run, which fields count, the labels shown and the default
 * country code and currency. The extension helpers isMissing, isChecked and asText give every
 * check the same rules for an empty field, a field that counts and a value's text. Findings are
 * sorted by severity before they are returned.
 */
package app.rules

import app.calls.TextNormalizer
import app.rules.ReviewContext as FormController
import app.rules.TaxIdScanner.parsePan
import kotlin.math.floor

/**
 * Reviews a record's field values and the captured text. Each check (phone,
 * e-mail, names, website, regional identifiers, amounts, completeness) can be
 * switched off; each finding may carry a fix the user can apply.
 */
class ContactReviewer {
    /**
     * Holds all shared state: the check list, the per-type field layouts and the fallback labels,
     * all read-only, so review() keeps no state between calls.
     */
    companion object {
        /**
         * Each triple is (check id, display title, short description); the first element is the
         * key that isEnabled() looks up in the context's enabled checks.
         */
        val checkKinds = listOf(
            Triple("phone", "Phone numbers", "Fix the format, flag short ones"),
            Triple("email", "E-mail addresses", "Catch typos like gmial.com"),
            Triple("names", "Names", "CAPS and stray symbols"),
            Triple("website", "Links", "Remove tracking junk"),
            Triple("regional", "GST, PAN, PIN", "Find them and offer them"),
            Triple("amounts", "Amounts", "Rs 5 lakh becomes revenue"),
            Triple("completeness", "Missing contact details", "Only warns, never blocks"),
        )

        /**
         * Takes the second element of each triple, so this list holds the display titles, e.g.
         * "Phone numbers", not the ids such as "phone".
         */
        val checkIds = checkKinds.map { it.second }

        /**
         * The fields each check reads for one record type:
         *  - `dependencies`: phone fields.
         *  - `columns`: e-mail fields.
         *  - `indexes`: person-name fields; ALL CAPS is only allowed on a
         *    company contact.
         *  - `constraints`: company-name fields; ALL CAPS is allowed.
         *  - `views`: website fields.
         *  - `extras`: contact fields of which at least one should be filled.
         *  - `zipFieldName`, `vatFieldName`, `panFieldName`: PIN, GST and PAN
         *    fields.
         *  - `revenueFieldName`: field an amount from the text is offered for.
         *  - `nameFieldName`/`descriptionFieldName`: title and description
         *    fields the completeness check looks at.
         */
        data class ModelSpec(
            val dependencies: List<String>,
            val columns: List<String>,
            val indexes: List<String>,
            val constraints: List<String>,
            val views: List<String>,
            val extras: List<String>,
            val zipFieldName: String? = null,
            val vatFieldName: String? = null,
            val panFieldName: String? = null,
            val revenueFieldName: String? = null,
            val nameFieldName: String? = null,
            val descriptionFieldName: String? = null,
        )

        /**
         * Runs each enabled check over the fields its spec names and appends findings to one list.
         * A field takes part only when the form has it, no field selection leaves it out, and it
         * is not empty by isMissing(). Checks that read the context's text (regional, amounts,
         * title) still run when the field values are all empty. Findings carry no reference to the
         * input map, so calling this again after applying a fix simply re-reviews the new values.
         */
        fun review(
            ctx: FormController,
            typeId: String,
            values: Map<String, Any?>,
        ): List<Finding> {
            /**
             * An unknown type gets an all-empty spec, so the field checks find nothing. The
             * regional scan still runs on the text with no GST or PAN field, and a valid GSTIN or
             * PAN found there is reported as "seen" without a fix.
             */
            val spec = recordTypes[typeId] ?: ModelSpec(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
            /**
             * Keeps only the digits of the context's state, e.g. "+44" gives "44"; with no digits
             * at all it falls back to "91". This code also picks INR as the default currency
             * further down.
             */
            val defaultCc = ctx.state.filter { it.isDigit() }.ifEmpty { "91" }
            /**
             * The same text value feeds the GST/PAN/PIN scan, the amount extraction and the title
             * proposal.
             */
            val all = ctx.getHolder()
            val out = mutableListOf<Finding>()

            /**
             * Phone fields come from `dependencies`; the checked/missing test comes first so a
             * parser is only called on a real value.
             */
            if (ctx.isEnabled("phone")) for (field in spec.dependencies) {
                if (!ctx.isChecked(field, values) || values.isMissing(field)) continue
                val raw = values[field].asText()
                // A null result from the parser skips the field silently, with no finding.
                val p = PhoneParser.parse(raw, defaultCc) ?: continue
                val expected = p.expected; val cc = p.cc; val target = p.display
                val label = ctx.fieldLabel(field)
                when (p.status) {
                    // A reformatted number is reported only when the display form differs from
                    // what is stored. It is the only phone finding with a fix and the only one
                    // marked for auto-apply.
                    PhoneStatus.FORMATTED -> if (target != raw) {
                        // The detail text depends on had00: either a 0 was written after the
                        // country code, or the number had none and defaultCc was put in front.
                        out += Finding(
                            key = hintKey("phone.format", field, raw), rule = "phone",
                            severity = Severity.INFO, fieldName = field,
                            title = "$label: use the international format",
                            detail = if (p.had00) "\"$raw\" has a 0 after the country code; Odoo, WhatsApp and phones expect $target."
                            else "\"$raw\" has no country code. With your default country code (+$defaultCc) it is $target.",
                            fix = Fix("Use $target", mapOf(field to target)),
                            canAutoApply = true,
                        )
                    }
                    // The detail names the expected digit counts after the country code when the
                    // parser knows them, e.g. "10 or 11", and otherwise the general 7-15 digit
                    // range.
                    PhoneStatus.TOO_SHORT -> out += Finding(
                        key = hintKey("phone.short", field, raw), rule = "phone",
                        severity = Severity.WARN, fieldName = field,
                        title = "$label looks too short",
                        detail = "\"$raw\" has too few digits for a phone number" +
                            (if (expected != null) " (+$cc numbers have ${expected.joinToString(" or ")} digits after the country code)"
                            else " (7-15 digits including the country code)") + ". Please check it.",
                    )
                    PhoneStatus.TOO_LONG -> out += Finding(
                        key = hintKey("phone.long", field, raw), rule = "phone",
                        severity = Severity.WARN, fieldName = field,
                        title = "$label looks too long",
                        detail = "\"$raw\" has too many digits for one phone number" +
                            (if (expected != null) " (+$cc numbers have ${expected.joinToString(" or ")} digits after the country code)"
                            else " (at most 15 digits including the country code)") + ".",
                    )
                    // Placeholder, invalid, multiple and length findings are all warnings without
                    // a fix, because no single right value can be derived.
                    PhoneStatus.FAKE -> out += Finding(
                        key = hintKey("phone.fake", field, raw), rule = "phone",
                        severity = Severity.WARN, fieldName = field,
                        title = "$label looks like a placeholder",
                        detail = "\"$raw\" (repeated or sequential digits) is probably not a real number.",
                    )
                    PhoneStatus.INVALID -> out += Finding(
                        key = hintKey("phone.invalid", field, raw), rule = "phone",
                        severity = Severity.WARN, fieldName = field,
                        title = "$label is not a phone number",
                        detail = "\"$raw\" contains characters that are not part of a phone number.",
                    )
                    PhoneStatus.MULTIPLE -> out += Finding(
                        key = hintKey("phone.multiple", field, raw), rule = "phone",
                        severity = Severity.WARN, fieldName = field,
                        title = "$label holds more than one number",
                        detail = "Keep one number per field (Odoo has separate phone and mobile fields).",
                    )
                    // The detail dereferences expected with !!, so this status relies on the
                    // parser always filling in the expected lengths for it.
                    PhoneStatus.LENGTH_UNSURE -> out += Finding(
                        key = hintKey("phone.length", field, raw), rule = "phone",
                        severity = Severity.WARN, fieldName = field,
                        title = "$label: unusual length",
                        detail = "+$cc numbers normally have ${expected!!.joinToString(" or ")} digits after the country code; " +
                            "\"$raw\" has ${p.nsn.length}.",
                    )
                    // A valid, already formatted number adds nothing.
                    PhoneStatus.OK -> Unit
                }
            }

            /**
             * E-mail fields come from `columns`, with the same skip rules as phones; a null
             * normalize result skips the field.
             */
            if (ctx.isEnabled("email")) for (field in spec.columns) {
                if (!ctx.isChecked(field, values) || values.isMissing(field)) continue
                val raw = values[field].asText()
                val q = EmailRules.normalize(raw) ?: continue
                val valid = q.valid
                val suggestion = q.suggestion
                val label = ctx.fieldLabel(field)
                // At most one of these three fires, in this order of priority: a typo suggestion
                // beats tidying, and tidying requires a valid address.
                when {
                    suggestion != null -> out += Finding(
                        key = hintKey("email.typo", field, raw), rule = "email",
                        severity = Severity.WARN, fieldName = field,
                        title = "$label: did you mean $suggestion?",
                        detail = "\"${q.typoFrom}\" looks like a typo of ${q.typoTo}; mail to the wrong domain is lost.",
                        fix = Fix("Use $suggestion", mapOf(field to suggestion)),
                    )
                    valid && raw != q.cleaned -> out += Finding(
                        key = hintKey("email.clean", field, raw), rule = "email",
                        severity = Severity.INFO, fieldName = field,
                        title = "$label: tidy the address",
                        detail = if (raw.lowercase() == q.cleaned)
                            "E-mail addresses are stored in lower case."
                        else "\"$raw\" has extra characters around the address.",
                        fix = Fix("Use ${q.cleaned}", mapOf(field to q.cleaned)),
                        canAutoApply = true,
                    )
                    !valid -> out += Finding(
                        key = hintKey("email.invalid", field, raw), rule = "email",
                        severity = Severity.WARN, fieldName = field,
                        title = "$label does not look like an e-mail address",
                        detail = "\"$raw\" is not a valid address (expected name@domain.com).",
                    )
                }
                // Quality notes run only for a valid address with no typo suggestion. The when
                // gives at most one note, checked as disposable, then placeholder, then role.
                if (suggestion == null && valid) when {
                    q.disposable -> out += Finding(
                        key = hintKey("email.disposable", field, raw), rule = "email",
                        severity = Severity.INFO, fieldName = field,
                        title = "$label is a throw-away mailbox",
                        detail = "${q.cleaned} belongs to a disposable e-mail service; replies may never be read.",
                    )
                    q.placeholder -> out += Finding(
                        key = hintKey("email.placeholder", field, raw), rule = "email",
                        severity = Severity.INFO, fieldName = field,
                        title = "$label looks like a test address",
                        detail = "${q.cleaned} looks like a placeholder, not a real customer address.",
                    )
                    q.role -> out += Finding(
                        key = hintKey("email.role", field, raw), rule = "email",
                        severity = Severity.INFO, fieldName = field,
                        title = "$label is a shared mailbox",
                        detail = "${q.cleaned} is a team address (${q.cleaned.substringBefore('@')}@), not a person - add the person's own address if you have it.",
                    )
                }
            }

            /**
             * Names need the typo-free field lists from both `indexes` and `constraints`, each
             * paired with whether ALL CAPS may stay.
             */
            if (ctx.isEnabled("names")) {
                // Only a Boolean true counts as a company; a string "true" or a missing key does
                // not.
                val company = values["is_company"] == true
                // Person-name fields allow ALL CAPS only on a "contact" record marked as a
                // company; fields from `constraints` always allow it.
                val nameFields = spec.indexes.map { it to (typeId == "contact" && company) } +
                    spec.constraints.map { it to true }
                // Each field gets either the mixed-content finding or the casing finding, never
                // both, because the first path ends with continue.
                for ((field, allowAllCaps) in nameFields) {
                    if (!ctx.isChecked(field, values) || values.isMissing(field)) continue
                    val raw = values[field].asText()
                    val label = ctx.fieldLabel(field)
                    val normalized = TextNormalizer.normalize(raw)
                    // Despite its name, this pattern matches e-mail-like runs: non-space, '@',
                    // non-space, '.', non-space.
                    val nameRegex = "\\S+@\\S+\\.\\S+".toRegex()
                    // Matches phone-like runs: an optional '+' or '(', a digit and at least two
                    // more digits or separators.
                    val phoneRegex = Regex("[+(]?\\d[\\d\\s().-]{2,}")
                    // The mixed-content test applies only where ALL CAPS is not allowed. It fires
                    // on an e-mail in the raw text or on three or more digits in a row in the
                    // normalized text, e.g. "Ravi 98450 12345".
                    if (!allowAllCaps && (nameRegex.containsMatchIn(raw) || Regex("\\d{3,}").containsMatchIn(normalized))) {
                        var cleaned = NameFormatter.replaceRelationalNames(
                            normalized.replace(nameRegex, " ").replace(phoneRegex, " ")
                        ).replace(Regex("\\s{2,}"), " ")
                        // Reformats the cleaned name only when the casing helper reports a casing
                        // problem for it.
                        if (NameFormatter.casing(cleaned) != null) cleaned = NameFormatter.formatName(cleaned, false)
                        // The fix is offered only when a run of two or more letters survives and
                        // the result differs from raw, and it is never auto-applied.
                        out += Finding(
                            key = hintKey("name.mixed", field, raw), rule = "names",
                            severity = Severity.WARN, fieldName = field,
                            title = "$label contains ${if ('@' in raw) "an e-mail address" else "digits"}",
                            detail = "Phone numbers and e-mail addresses belong in their own fields.",
                            fix = if (cleaned.isNotEmpty() && "\\p{L}{2,}".toRegex().containsMatchIn(cleaned) && cleaned != raw)
                                Fix("Use \"$cleaned\"", mapOf(field to cleaned)) else null,
                            canAutoApply = false,
                        )
                        continue
                    }
                    // The casing path works from the relational-name-replaced, trimmed raw value;
                    // a null casing means the letters are left alone.
                    val lettersOnly = NameFormatter.replaceRelationalNames(raw).trim()
                    val casing = NameFormatter.casing(lettersOnly)
                    val fixed = if (casing != null) {
                        // ALL CAPS on a field that allows it is kept when there are at most four
                        // ASCII letters, e.g. "ABCD"; "ACME LTD" has seven and is reformatted.
                        if (allowAllCaps && casing == "upper") {
                            // Short ALL CAPS company names are kept as written.
                            val letters = lettersOnly.filter { it in 'a'..'z' || it in 'A'..'Z' }
                            if (letters.length <= 4) lettersOnly else NameFormatter.formatName(lettersOnly, allowAllCaps)
                        } else NameFormatter.formatName(lettersOnly, allowAllCaps)
                    } else lettersOnly
                    // Nothing is reported when the result is empty or identical to the stored
                    // value.
                    if (fixed.isEmpty() || fixed == raw) continue
                    // Marks whether symbols or extra spaces were also removed, so the title can
                    // say "and stray symbols".
                    val stripped = lettersOnly != raw.trim() || "\\s{2,}".toRegex().containsMatchIn(raw)
                    // If only symbols changed, the title says so. Otherwise it names the casing:
                    // "ALL CAPS" for an upper result and "all lower case" for any other non-null
                    // casing.
                    val change = when {
                        fixed == lettersOnly -> "remove the stray symbols"
                        else -> "${if (casing == "upper") "ALL CAPS" else "all lower case"}${if (stripped) " and stray symbols" else ""}"
                    }
                    // Auto-apply is allowed for person names, and for caps-allowed names only when
                    // the fix just removes symbols and leaves the chosen casing.
                    out += Finding(
                        key = hintKey("name.case", field, raw), rule = "names",
                        severity = Severity.INFO, fieldName = field,
                        title = "$label: $change",
                        detail = "\"$raw\" would be saved as \"$fixed\".",
                        fix = Fix("Use \"$fixed\"", mapOf(field to fixed)),
                        canAutoApply = !allowAllCaps || fixed == lettersOnly,
                    )
                }
            }

            /**
             * Website fields come from `views`; a null sanitizer result skips the field.
             */
            if (ctx.isEnabled("website")) for (field in spec.views) {
                if (!ctx.isChecked(field, values) || values.isMissing(field)) continue
                val raw = values[field].asText()
                val result = UrlSanitizer.sanitizeUrl(raw) ?: continue
                val fixed = result.fixed; val transforms = result.changes
                val label = ctx.fieldLabel(field)
                // An invalid address only warns. A valid one is reported when at least one
                // transform ran and the fixed text differs from raw.
                if (result.invalid) {
                    out += Finding(
                        key = hintKey("url.invalid", field, raw), rule = "website",
                        severity = Severity.WARN, fieldName = field,
                        title = "$label is not a web address",
                        detail = "\"$raw\" cannot be opened as a website.",
                    )
                } else if (transforms.isNotEmpty() && fixed != raw) {
                    // Joins the known transform tags in a fixed order (https, tracking,
                    // credentials, host); a tag outside these four adds nothing to the title.
                    val summary = listOfNotNull(
                        "add https://".takeIf { "https" in transforms },
                        if ("tracking" in transforms) "remove tracking (${result.dropped.joinToString(", ")})" else null,
                        "remove the login from the address".takeIf { "credentials" in transforms },
                        "lower-case the address".takeIf { "host" in transforms },
                    ).joinToString(", ")
                    out += Finding(
                        key = hintKey("url.clean", field, raw), rule = "website",
                        severity = Severity.INFO, fieldName = field,
                        title = "$label: $summary",
                        detail = "\"$raw\" would be saved as \"$fixed\".",
                        fix = Fix("Use $fixed", mapOf(field to fixed)),
                        canAutoApply = true,
                    )
                }
            }

            // ── regional identifiers: GST, PAN, PIN code
            if (ctx.isEnabled("regional")) {
                // Scans the text once; the GSTIN, PAN and PIN steps below all read from this
                // result.
                val scan = TaxIdScanner.scanText(all)
                // gstField is null both when the type has no GST field and when that field does
                // not count, so the later "no GST field" wording also covers an unchecked field.
                val gstField = spec.vatFieldName?.takeIf { ctx.isChecked(it, values) }
                if (gstField != null && !values.isMissing(gstField)) {
                    val info = TaxIdScanner.parseGstin(values[gstField].asText())
                    // A stored GSTIN is flagged only when it has the right shape but a failing
                    // check character; a wrong shape is left alone.
                    if (info.shape && !info.checksum) out += Finding(
                        key = hintKey("gst.bad", gstField, values[gstField]), rule = "regional",
                        severity = Severity.WARN, fieldName = gstField,
                        title = "${ctx.fieldLabel(gstField)}: GSTIN checksum invalid",
                        detail = "${info.value} has the shape of a GST number but its check character is wrong - probably a typing mistake.",
                    )
                }
                // Only the first GSTIN found in the text is considered.
                val gstins = scan.gstins.take(1)
                for (gstin in gstins) {
                    val info = TaxIdScanner.parseGstin(gstin)
                    val region = info.state
                    // A GSTIN with a bad check character or an unknown state code is reported
                    // without a fix and is never offered for filling.
                    if (!info.checksum || region.isEmpty()) {
                        out += Finding(
                            key = hintKey("gst.text.bad", gstField ?: "text", gstin), rule = "regional",
                            severity = Severity.WARN, fieldName = gstField ?: "",
                            title = "GST number in the text: checksum invalid",
                            detail = "$gstin looks like a GSTIN but " +
                                (if (region.isEmpty()) "its state code is unknown" else "its check character is wrong") +
                                ", so it is not offered. Check it with the customer.",
                        )
                        continue
                    }
                    val shown = "$region, checksum OK"
                    // Valid GSTIN: fill an empty GST field, or report it as seen when there is no
                    // field. Nothing is added when the field already holds a value.
                    when {
                        gstField != null && values.isMissing(gstField) -> out += Finding(
                            key = hintKey("gst.fill", gstField, gstin), rule = "regional",
                            severity = Severity.INFO, fieldName = gstField,
                            title = "Fill GST number",
                            detail = "GSTIN $gstin found in the text ($shown).",
                            fix = Fix("Fill GST number $gstin", mapOf(gstField to gstin)),
                        )
                        gstField == null -> out += Finding(
                            key = hintKey("gst.seen", "text", gstin), rule = "regional",
                            severity = Severity.INFO, fieldName = "",
                            title = "GST number in the text: $gstin",
                            detail = "$shown. This record type has no GST field - add it on the customer's contact.",
                        )
                    }
                }
                // PANs are looked at only when the text held no GSTIN at all, and only the first
                // PAN found.
                if (gstins.isEmpty()) for (pan in scan.pans.take(1)) {
                    val info = parsePan(pan)
                    val entity = info.kind
                    // The PAN field is null unless the type has one ("contact" only) and it
                    // counts.
                    val panField = spec.panFieldName?.takeIf { ctx.isChecked(it, values) }
                    when {
                        panField != null && values.isMissing(panField) -> out += Finding(
                            key = hintKey("pan.fill", panField, pan), rule = "regional",
                            severity = Severity.INFO, fieldName = panField,
                            title = "Fill PAN",
                            detail = "PAN $pan ($entity) found in the text.",
                            fix = Fix("Fill PAN $pan", mapOf(panField to pan)),
                        )
                        // The article is "an" when the entity kind starts with a lower-case vowel,
                        // e.g. "an individual".
                        panField == null -> out += Finding(
                            key = hintKey("pan.seen", "text", pan), rule = "regional",
                            severity = Severity.INFO, fieldName = "",
                            title = "PAN in the text: $pan",
                            detail = "Looks like the PAN of ${if (Regex("^[aeiou]").containsMatchIn(entity)) "an" else "a"} $entity. " +
                                "A PAN is not a GST number, so it is not put in the Tax ID field.",
                        )
                    }
                }
                // A PIN is offered only when the zip field counts, is empty and the text held
                // exactly one PIN; with two PINs nothing is offered.
                val zipField = spec.zipFieldName?.takeIf { ctx.isChecked(it, values) }
                if (zipField != null && values.isMissing(zipField) && scan.pins.size == 1) {
                    val pin = scan.pins[0]
                    out += Finding(
                        key = hintKey("pin.fill", zipField, pin), rule = "regional",
                        severity = Severity.INFO, fieldName = zipField,
                        title = "Fill PIN code $pin",
                        detail = "PIN code $pin found in the address in the text.",
                        fix = Fix("Fill PIN code $pin", mapOf(zipField to pin)),
                    )
                }
            }

            // ── expected revenue from amounts in the text
            if (ctx.isEnabled("amounts")) run {
                // The amount check needs a revenue field that counts, is still empty, and
                // non-empty text; otherwise return@run leaves the block.
                val field = spec.revenueFieldName
                if (field == null || !ctx.isChecked(field, values) || !values.isMissing(field) || all.isEmpty()) return@run
                val result = AmountParser.extractAmounts(all)
                // Uses the context's currency when set; otherwise INR when the country code is
                // "91", else no default. For example, state "91" with no currency gives INR.
                val defaultCurrency = ctx.currency.ifEmpty { if (defaultCc == "91") "INR" else "" }
                // A value is only offered when exactly one amount was found and it is not
                // ambiguous.
                if (result.amounts.size == 1 && !result.ambiguous) {
                    val amount = result.amounts[0]
                    val currency = amount.currency ?: defaultCurrency
                    // A found currency that differs from a known default gets a note without a
                    // fix, because the value is not converted; otherwise the value is offered as
                    // is.
                    if (amount.currency != null && defaultCurrency.isNotEmpty() && amount.currency != defaultCurrency) out += Finding(
                        key = hintKey("amount.currency", field, amount.value), rule = "amounts",
                        severity = Severity.INFO, fieldName = field,
                        title = "Amount in ${amount.currency}: ${AmountParser.formatAmount(amount.value, amount.currency)}",
                        detail = "\"${amount.raw}\" is in ${amount.currency}; Odoo's expected revenue is in $defaultCurrency. " +
                            "It is not converted automatically - enter it yourself if you want.",
                    ) else out += Finding(
                        key = hintKey("amount.fill", field, amount.value), rule = "amounts",
                        severity = Severity.INFO, fieldName = field,
                        title = "${ctx.fieldLabel(field)}: ${if (currency.isNotEmpty()) "$currency " else ""}${AmountParser.formatAmount(amount.value, currency)}",
                        detail = "\"${amount.raw}\" found in the text. Odoo shows the expected revenue on opportunities.",
                        fix = Fix("Set ${ctx.fieldLabel(field).lowercase()} ${AmountParser.formatAmount(amount.value, currency)}", mapOf(field to amount.value)),
                    )
                } else if (result.amounts.isNotEmpty()) out += Finding(
                    key = hintKey("amount.many", field, result.amounts.joinToString("|") { it.raw }), rule = "amounts",
                    severity = Severity.INFO, fieldName = field,
                    title = if (result.amounts.size > 1) "Several amounts in the text" else "An amount range in the text",
                    detail = "${result.amounts.take(4).joinToString(", ") { it.raw }} - " +
                        "set the ${ctx.fieldLabel(field).lowercase()} yourself.",
                )
            }

            // ── missing contact details, empty title or description
            if (ctx.isEnabled("completeness")) {
                // Warns only when at least one contact field is on the form and every contact
                // field is empty. The finding points at the first one present. Only "lead" lists
                // such fields.
                if (spec.extras.isNotEmpty() && spec.extras.any { it in values } &&
                    spec.extras.all { values.isMissing(it) }
                ) out += Finding(
                    key = "complete.reach:$typeId", rule = "completeness",
                    severity = Severity.WARN, fieldName = spec.extras.first { it in values },
                    title = "No phone and no e-mail",
                    detail = "Without a phone number or an e-mail address nobody can follow up this lead. " +
                        "Add one if you have it.",
                    canAutoApply = false,
                )
                // The title check runs only when the title field is on the form, even if it is
                // empty.
                spec.nameFieldName?.takeIf { it in values }?.let { field ->
                    val current = values[field].asText()
                    // A title counts as saying nothing when SubjectBuilder.isFillerOnly says it
                    // only holds filler.
                    if (SubjectBuilder.isFillerOnly(current)) {
                        // The partner for the proposal is the first non-blank value among these
                        // four fields, or "" if all are blank.
                        val partner = listOf("partner_name", "contact_name", "phone", "email_from")
                            .map { values[it].asText().trim() }.firstOrNull { it.isNotEmpty() } ?: ""
                        val raw = values[field].asText().trim()
                        val proposal = SubjectBuilder.buildSubject(all, partner)
                        // Long texts are cut for display, the title at 40 and the proposal at 60
                        // characters, with an ellipsis, but the fix stores the full proposal.
                        out += Finding(
                            key = hintKey("complete.title", field, raw), rule = "completeness",
                            severity = Severity.WARN, fieldName = field,
                            title = if (raw.isNotEmpty()) "The title \"${if (raw.length > 40) "${raw.take(39)}…" else raw}\" says nothing"
                            else "The title is empty",
                            detail = "A title like \"hi\" or \"price\" is hard to find later in the pipeline.",
                            fix = if (proposal.isNotEmpty() && proposal != raw)
                                Fix("Use \"${if (proposal.length > 60) "${proposal.take(59)}…" else proposal}\"", mapOf(field to proposal)) else null,
                            canAutoApply = false,
                        )
                    }
                }
                // The description check runs only when the field is on the form and isMissing()
                // counts it as empty.
                spec.descriptionFieldName?.takeIf { it in values }?.let { field ->
                    if (values.isMissing(field)) {
                        val what = if (typeId == "ticket") "ticket" else "task"
                        out += Finding(
                            key = "complete.describe:$typeId", rule = "completeness",
                            severity = Severity.INFO, fieldName = field,
                            title = "No description",
                            detail = "The $what has no description - whoever picks it up will not know what is needed.",
                        )
                    }
                }
            }
            /**
             * sortedBy is stable, so findings of the same severity keep the order in which the
             * checks ran.
             */
            return out.sortedBy { it.severity.ordinal }
        }

        // Key of a hint: rule, field and a djb2 hash of the value, kept to 32 bits.
        fun hintKey(rule: String, field: String?, value: Any?): String {
            // Null gives "", so hintKey(r, f, null) hashes the empty string: 5381, or "45h" in
            // base 36.
            val text = value?.toString() ?: ""
            var hash = 5381L
            // hash*33 + char code, masked to the low 32 bits after each step so it never goes
            // negative. For "a", 5381*33 + 97 = 177670, which is "3t3a" in base 36.
            for (ch in text) hash = 0xffffffffL and ((hash shl 5) + hash + ch.code)
            // The same rule, field and value always give the same key; a null field shows up as
            // "null" in the key.
            return "$rule:$field:" + hash.toString(36)
        }

        /**
         * Counts as missing: an absent key (or null field), null, false, a blank string, Int 0,
         * Double 0.0 and the string "0".
         */
        fun Map<String, Any?>.isMissing(field: String?): Boolean {
            val value = this[field]
            if (value == null || value == false) return true
            if (value is String && value.isBlank()) return true
            return value == 0 || value == 0.0 || value == "0"
        }

        // A field counts when the form has it and no field selection leaves it out.
        fun FormController.isChecked(field: String?, values: Map<String, Any?>) =
            field != null && checkedFields.let { it == null || field in it } && field in values

        // A check runs unless it is switched off explicitly.
        fun FormController.isEnabled(check: String) = enabledChecks[check] != false

        // The form's own label comes first, then the built-in one, then the field name.
        fun FormController.fieldLabel(field: String) = labels[field] ?: fieldLabels[field] ?: field

        // Every field the checks may read for a record type.
        fun fieldNames(typeId: String): List<String> {
            // An unknown type has no fields.
            val spec = recordTypes[typeId] ?: return emptyList()
            // Includes the three extra fields that the names and title checks read, with
            // duplicates removed, e.g. "phone" appears in both dependencies and extras for a lead.
            return (spec.dependencies + spec.columns + spec.indexes + spec.constraints + spec.views +
                listOfNotNull(
                    spec.zipFieldName, spec.vatFieldName, spec.panFieldName,
                    spec.revenueFieldName, spec.nameFieldName, spec.descriptionFieldName,
                ) +
                listOf("is_company", "partner_name", "contact_name")).distinct()
        }

        // A field value as text: whole doubles without ".0", at most 600 characters.
        fun Any?.asText(): String {
            // False becomes "" like null, while true becomes "true".
            if (this == null || this == false) return ""
            if (this is Double) {
                // Whole doubles lose the ".0", e.g. 500000.0 gives "500000", while 2.5 stays
                // "2.5"; this branch is not cut to 600 characters.
                return if (this == floor(this)) this.toLong().toString() else this.toString()
            }
            // Any other value uses toString() cut to 600 characters.
            return this.toString().take(600)
        }

        /**
         * Fallback labels used only when the form gives no label of its own; an unlisted field
         * shows its raw name.
         */
        val fieldLabels = mapOf(
            "phone" to "Phone", "mobile" to "Mobile", "partner_phone" to "Phone",
            "partner_mobile" to "Mobile", "email_from" to "Email", "email" to "Email",
            "partner_email" to "Customer email", "contact_name" to "Contact name",
            "partner_name" to "Company name", "name" to "Name", "website" to "Website",
            "linkedin_profile" to "LinkedIn profile", "zip" to "ZIP / PIN code",
            "vat" to "Tax ID (GSTIN)", "l10n_in_pan" to "PAN",
            "expected_revenue" to "Expected revenue", "description" to "Description",
        )

        val recordTypes = mapOf(
            "lead" to ModelSpec(
                dependencies = listOf("phone", "mobile"),
                columns = listOf("email_from"),
                indexes = listOf("contact_name"),
                constraints = listOf("partner_name"),
                views = listOf("website"),
                extras = listOf("phone", "mobile", "email_from"),
                zipFieldName = "zip", vatFieldName = "vat",
                revenueFieldName = "expected_revenue", nameFieldName = "name",
            ),
            "contact" to ModelSpec(
                dependencies = listOf("phone", "mobile"),
                columns = listOf("email"),
                indexes = listOf("name"),
                constraints = emptyList(),
                views = listOf("website"),
                extras = emptyList(),
                zipFieldName = "zip", vatFieldName = "vat", panFieldName = "l10n_in_pan",
            ),
            "applicant" to ModelSpec(
                dependencies = listOf("partner_phone", "partner_mobile"),
                columns = listOf("email_from"),
                indexes = listOf("partner_name"),
                constraints = emptyList(),
                views = listOf("linkedin_profile"),
                extras = emptyList(),
            ),
            "task" to ModelSpec(
                dependencies = emptyList(), columns = emptyList(), indexes = emptyList(),
                constraints = emptyList(), views = emptyList(), extras = emptyList(),
                descriptionFieldName = "description",
            ),
            "todo" to ModelSpec(
                dependencies = emptyList(), columns = emptyList(), indexes = emptyList(),
                constraints = emptyList(), views = emptyList(), extras = emptyList(),
                descriptionFieldName = "description",
            ),
            "ticket" to ModelSpec(
                dependencies = listOf("partner_phone"), columns = listOf("partner_email"),
                indexes = listOf("partner_name"), constraints = emptyList(),
                views = emptyList(), extras = emptyList(),
                descriptionFieldName = "description",
            ),
        )
    }
}
