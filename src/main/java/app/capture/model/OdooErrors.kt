/*
 * Turns Odoo errors and any other throwable into short messages for workers, each with a next-step
 * hint, a retry flag and a recovery action. translateFault sorts an Odoo exception name, message
 * and HTTP status into an OdooFault code by walking an ordered chain of checks. describe then
 * builds an ErrorCard from that fault, using the code's template, userMessage and a recovery
 * action chosen by code. userMessage, cleanMessage and accessDeniedMessage keep Odoo's own text
 * only when no technical pattern matches; otherwise they fall back to template or mapDatabaseError
 * sentences. redact flattens the kept detail text and masks secrets in it.
 */
package app.capture.model

import app.company.CompanyContext
import app.company.Conflict
import app.company.ConflictFormatter
import app.capture.model.RecoveryAction as ErrorAction
import java.security.SecureRandom

object OdooErrors {

    /**
     * Keyed by error code. Each entry holds the message, the next-step hint and a flag that
     * describe ORs with the fault's own retryable flag. normalizeCode sends every other code to an
     * alias or to UNKNOWN, so templateFor's getValue relies on the UNKNOWN entry being present.
     */
    val templates: Map<String, RetriableInfo> = mapOf(
        "NOT_CONFIGURED" to RetriableInfo("Odoo is not connected yet.",
            "Connect Odoo in Settings, then try again.", false),
        "LOCKED" to RetriableInfo("The app is locked.",
            "Unlock the app and try again.", false),
        "BAD_URL" to RetriableInfo("This address is not an Odoo site.",
            "Check the address. Odoo Online looks like https://name.odoo.com.", false),
        "HOST_PERMISSION" to RetriableInfo("The app may not reach this Odoo address.",
            "Connect Odoo again in Settings.", false),
        "BAD_DB" to RetriableInfo("Odoo cannot find that database.",
            "Check the name (hyphens and underscores count) or ask your administrator.", false),
        "LOGGED_OUT" to RetriableInfo("Your Odoo login has ended.",
            "Log in again. Your form is kept.", true),
        "SESSION_CHANGED" to RetriableInfo("Odoo is now logged in as someone else.",
            "Log in again as yourself, or connect again.", false),
        "AUTH_FAILED" to RetriableInfo("Odoo did not accept your login.",
            "Check your password or key and log in again.", false),
        "AUTH_EXPIRED" to RetriableInfo("Your Odoo key has stopped working.",
            "Make a new key in Odoo and log in again.", false),
        "VERSION_UNSUPPORTED" to RetriableInfo("This Odoo version is too old for the app.",
            "Odoo 14 or newer is needed. Ask your administrator.", false),
        "NETWORK" to RetriableInfo("There is no internet right now.",
            "Your save is kept and sends itself when the connection is back.", true),
        "TIMEOUT" to RetriableInfo("Odoo took too long to answer.",
            "The app checks first whether it was saved, so nothing is doubled. Try again.", true),
        "HTTP" to RetriableInfo("Odoo is not available right now.",
            "Try again in a few minutes. Your work is safe.", true),
        "ACCESS_DENIED" to RetriableInfo("Odoo does not let you do this.",
            "Ask your administrator for access.", false),
        "VALIDATION" to RetriableInfo("Odoo cannot use one of the values.",
            "Change it and save again.", false),
        "USER_ERROR" to RetriableInfo("Odoo could not finish this.",
            "Read the note, change what it says and save again.", false),
        "MISSING_RECORD" to RetriableInfo("That record was deleted or moved.",
            "Search for it again.", false),
        "UNSUPPORTED_MODULE" to RetriableInfo("This needs an Odoo app that is not installed for you.",
            "This option is hidden for you. Ask your administrator to install it.", false),
        "FIELD_INVALID" to RetriableInfo("Your Odoo has no such field.",
            "Remove it from Starting values or Required fields.", false),
        "COMPANY_MISMATCH" to RetriableInfo("This record belongs to another company.",
            "Switch the company (the round icon at the top) and save again.", false),
        "ATTACHMENT_REJECTED" to RetriableInfo("The file was not accepted.",
            "Choose a smaller file or a different type.", false),
        "VERIFY_FAILED" to RetriableInfo("The record was saved but could not be checked.",
            "Open it in Odoo to see that it is right.", false),
        "CANCELLED" to RetriableInfo("Cancelled.", "Nothing was created.", false),
        "FEATURE_LOCKED" to RetriableInfo("This is not available.",
            "Everything else keeps working.", false),
        "UNKNOWN" to RetriableInfo("Something unexpected happened.",
            "Your work is kept on this phone. Try again.", true),
    )

    /** Codes that are not in [templates] but are mapped to one of them. */
    val codeAliases = mapOf(
        "NOT_CONNECTED" to "NOT_CONFIGURED",
        "ACCESS" to "ACCESS_DENIED",
        "ODOO" to "UNKNOWN",
    )

    /**
     * The lookup is exact and case-sensitive: "NOT_CONNECTED" becomes "NOT_CONFIGURED", while
     * "not_configured" or "" becomes "UNKNOWN".
     */
    fun normalizeCode(code: String): String =
        if (code in templates) code else codeAliases[code] ?: "UNKNOWN"

    fun templateFor(code: String): RetriableInfo = templates.getValue(normalizeCode(code))

    val random = SecureRandom()

    /* The specific database-error rules are [mapDatabaseError]. Odoo's own plain exceptions are
     * translated in [translateFault] by name (UserError, AccessError, ValidationError, ...). Anything
     * that still looks like an Odoo traceback/SQL detail is replaced in [userMessage]. */

    val databaseMissingPattern =
        """database "?[^"\s]*"? does not exist""".toRegex(RegexOption.IGNORE_CASE)
    /**
     * Any one of the three alternatives is enough, for example "Object sale.order doesn't exist".
     * translateFault treats a match as UNSUPPORTED_MODULE.
     */
    val modelMissingPattern =
        """Object [\w.]+ doesn't exist|Invalid model|does not exist.*model""".toRegex(RegexOption.IGNORE_CASE)

    // Secrets in key=value form and bearer tokens, masked in [redact].
    val secretPattern =
        """(?i)\b(session_id|cids|api[_-]?key|password|passwd|token|secret|authorization)\s*[=:]\s*[^\s;,"'&]+""".toRegex()
    /**
     * Matches "bearer" in any case plus the token characters. redact runs this before
     * secretPattern, so the whole token is replaced in one step.
     */
    val bearerPattern = """(?i)bearer\s+[A-Za-z0-9._~+/=-]+""".toRegex()

    /** If a detail still looks like an Odoo traceback/SQL, we do not show it verbatim to a worker. */
    val internalDetailPattern = """Traceback|psycopg|IntegrityError|DataError|LINE \d+:|odoo\.(exceptions|addons|models)|\bValueError\b|\bKeyError\b|\bTypeError\b|\b[a-z_]+\.[a-z_]+\.[a-z_]+\b|\(id=\d+\)|\bSELECT\b|\bINSERT\b|\bUPDATE\b|\bconstraint\b""".toRegex()

    /**
     * The technical markers of an Odoo/Python error that must never be shown to a worker. A dotted
     * name right after "-" or "/" is part of a web address (your-company.odoo.com), not a module path.
     */
    val technicalDetailPattern = """Traceback|psycopg|IntegrityError|DataError|LINE \d+:|odoo\.(exceptions|addons|models)|\b\w+(Error|Exception)\b|\bjava\.|\bkotlin\.|\borg\.json|\bandroid\.|\bokhttp|invalid input syntax|violates|null value in column|(?<![-/])\b[a-z_]+\.[a-z_]+\.[a-z_]+\b|\(id=\d+\)|\bSELECT\b|\bINSERT INTO\b|\bUPDATE \w+ SET\b|\bFROM \w+\b""".toRegex()

    /**
     * The detail with its whitespace collapsed, or blank if it is empty, longer than 200 characters
     * or still reads as technical text.
     */
    fun cleanMessage(raw: String): String {
        // Newlines and tabs fold into single spaces before the length check, so "  Name\n  is
        // required " becomes "Name is required" (16 characters).
        val msg = raw.trim().replace("""\s+""".toRegex(), " ")
        // In translateFault a blank result reaches faultOf as an empty message, and describe's
        // userMessage then shows the code's template instead.
        if (msg.isEmpty() || msg.length > 200) return ""
        // The text passes only if neither pattern matches. A word ending in Error or Exception,
        // SQL keywords, or three dotted lowercase words each blank it.
        if (internalDetailPattern.containsMatchIn(msg) || technicalDetailPattern.containsMatchIn(msg)) return ""
        return msg
    }

    /** The error shown to the user for any throwable; other throwables count as UNKNOWN. */
    @JvmStatic
    fun describe(e: Throwable): ErrorCard {
        // Any other throwable is wrapped as UNKNOWN with the template message and a detail of
        // "ClassName: message", redacted and capped at 500 characters.
        val fault = e as? OdooFault ?: OdooFault(
            "UNKNOWN", templateFor("UNKNOWN").message,
            detail = redact(500, e.javaClass.simpleName + ": " + (e.message ?: "")),
        )
        val rawCode = fault.rawCode
        val code = fault.code
        // Only connection and login codes get an action, and every other code gets NONE. The
        // action follows fault.code, while the hint and retry flag below follow rawCode.
        val action = when (code) {
            "NOT_CONFIGURED" -> ErrorAction.OPEN_SETTINGS
            "AUTH_EXPIRED" -> ErrorAction.RECONNECT
            "SESSION_CHANGED" -> ErrorAction.RECONNECT
            "AUTH_FAILED" -> ErrorAction.RECONNECT
            "HOST_PERMISSION" -> ErrorAction.OPEN_SETTINGS
            "BAD_URL" -> ErrorAction.OPEN_SETTINGS
            "LOGGED_OUT" -> ErrorAction.LOG_IN
            "VERSION_UNSUPPORTED" -> ErrorAction.OPEN_SETTINGS
            "BAD_DB" -> ErrorAction.OPEN_SETTINGS
            else -> ErrorAction.NONE
        }
        // userMessage swaps empty or technical text for the template message of code.
        val text = userMessage(fault.message ?: "", code)
        val message = if (fault.maybeSaved) {
            text + " Odoo may have saved it; trying again checks first, so nothing is duplicated."
        } else {
            text
        }
        // The retry flag is true if either the fault or the rawCode template allows it.
        // templateFor normalizes rawCode, so an unknown raw code takes UNKNOWN's hint.
        return ErrorCard(
            code, message, templateFor(rawCode).next,
            fault.retryable || templateFor(rawCode).retriable,
            fault.ref, fault.detail, fault.maybeSaved, action,
        )
    }

    /**
     * Translate an Odoo fault (exception name, message, HTTP status) into an [OdooFault] with a code
     * and a sentence a worker can act on.
     */
    fun translateFault(name: String, message: String, status: Int, wasLoggedIn: Boolean, model: String?): OdooFault {
        val msg = message.trim()
        // Built once for every return below and capped at 500 characters after masking.
        val detail = redact(500, "$name: $msg")
        // The company handling runs only for these three exception names. If neither company
        // phrase appears, the code falls through to the later checks.
        if (name.contains("UserError") || name.contains("AccessError") || name.contains("ValidationError")) {
            var companyName = CompanyContext.getCompanyName(CompanyContext.getCompanyId())
            if (companyName.isEmpty()) companyName = "the selected company"
            val companyText = if (msg.contains("Incompatible companies on records", ignoreCase = true)) {
                val conflicts = ArrayList<Conflict>()
                for (line in msg.lines()) {
                    // Each line is trimmed, and lines that conflictLine does not match are
                    // skipped. When group 2 is non-empty it is the record name and no model is
                    // recorded; otherwise groups 6 and 4 supply the name and model.
                    val match = CompanyContext.conflictLine.find(line.trim(), 0) ?: continue
                    val groups = match.groupValues
                    val recordName = if (groups[2].isNotEmpty()) groups[2] else groups[6]
                    val recordModel = if (groups[2].isNotEmpty()) "" else groups[4]
                    conflicts.add(
                        Conflict(recordModel, recordName, groups[8], groups[9], groups[10].trim().trim('\'', '"'))
                    )
                }
                if (conflicts.isEmpty()) {
                    "These records belong to different companies, so Odoo cannot link them. Switch the company at the top, or choose records of the same company."
                } else {
                    // At most three conflicts are listed, one per line. Five conflicts give three
                    // lines plus "(and 2 more)".
                    var text = conflicts.take(3).joinToString("\n") { ConflictFormatter.describe(it, companyName) }
                    if (conflicts.size > 3) {
                        text = text + "\n(and " + (conflicts.size - 3) + " more)"
                    }
                    text
                }
            } else if (msg.contains("unauthorized or invalid companies", ignoreCase = true)) {
                "Your Odoo user may not work in this company (any more). The list of your companies was refreshed: choose one of them."
            } else {
                null
            }
            if (companyText != null) {
                // The phrase is tested again because companyText is non-null in both matching
                // branches, and only this phrase marks the list stale.
                if (msg.contains("unauthorized or invalid companies", ignoreCase = true)) {
                    // The stored company list is out of date: mark it and ask for a reload.
                    val state = CompanyContext.activeState
                    // If activeState is null, both the marking and the notification are skipped.
                    state?.stale = true
                    state?.notifyListeners()
                }
                return OdooFault("COMPANY_MISMATCH", companyText, detail = redact(500, "$name: $msg"))
            }
        }
        // Before login this means the credentials were rejected (AUTH_FAILED); after login it
        // means the session ended. A null message leaves the template text to describe.
        if (name.contains("AccessDenied")) {
            if (!wasLoggedIn) {
                return faultOf(detail, "AUTH_FAILED", null)
            }
            return faultOf(detail, "LOGGED_OUT", null)
        }
        // Status 100 is treated like SessionExpired. When logged in this gives LOGGED_OUT,
        // otherwise AUTH_EXPIRED, the reverse of the AccessDenied branch above.
        if (name.contains("SessionExpired") || status == 100) {
            if (wasLoggedIn) {
                return faultOf(detail, "LOGGED_OUT", null)
            }
            return faultOf(detail, "AUTH_EXPIRED", null)
        }
        // This is reached for an AccessError when the company branch produced no text. Any
        // "compan" substring, as in "company" or "companies", still gives COMPANY_MISMATCH.
        if (name.contains("AccessError")) {
            if (Regex("compan", RegexOption.IGNORE_CASE).containsMatchIn(msg)) {
                return faultOf(detail, "COMPANY_MISMATCH", userMessage(msg, "COMPANY_MISMATCH"))
            }
            return faultOf(detail, "ACCESS_DENIED", accessDeniedMessage(msg))
        }
        if (databaseMissingPattern.containsMatchIn(msg) || name.contains("OperationalError")) {
            return faultOf(detail, "BAD_DB", null)
        }
        // A KeyError, a missing-model message, a NotFound name or status 404 all count as a
        // missing app. The sentence names the model when the caller passes one.
        if (name.contains("KeyError") || modelMissingPattern.containsMatchIn(msg) ||
            name.contains("NotFound") || status == 404
        ) {
            return faultOf(
                detail, "UNSUPPORTED_MODULE",
                if (model != null) "Odoo model \"" + model + "\" is not available (app not installed?)."
                else "This Odoo does not have the required app installed.",
            )
        }
        // cleanMessage may return blank, in which case describe later shows the VALIDATION
        // template.
        if (name.contains("ValidationError")) {
            return faultOf(detail, "VALIDATION", cleanMessage(msg))
        }
        // This tests the exception name. "Warning" also covers any name containing it, such as
        // RedirectWarning.
        if (Regex("UserError|RedirectWarning|Warning").containsMatchIn(name)) {
            return faultOf(detail, "USER_ERROR", cleanMessage(msg))
        }
        // The company-aware sentence is used only when an active company list exists; otherwise
        // the template message applies.
        if (name.contains("MissingError")) {
            return faultOf(
                detail, "MISSING_RECORD",
                if (CompanyContext.getActiveCompanies() != null)
                    "The Odoo record no longer exists, or it belongs to a company that is not selected. Switch the company at the top, or pick another record."
                else null,
            )
        }
        // Unlike the other checks, a blank cleaned text here falls back to a fixed sentence rather
        // than the template.
        if (Regex("Wrong value for", RegexOption.IGNORE_CASE).containsMatchIn(msg)) {
            val text = cleanMessage(msg)
            return faultOf(detail, "VALIDATION", if (text.isEmpty()) "Odoo does not accept one of the values." else text)
        }
        // Both conditions must hold: the name or message contains "Invalid field" or "ValueError",
        // and the message mentions "field" in any case.
        if (Regex("Invalid field|ValueError").containsMatchIn(name + msg) &&
            Regex("field", RegexOption.IGNORE_CASE).containsMatchIn(msg)
        ) {
            return faultOf(detail, "FIELD_INVALID", userMessage(msg, "FIELD_INVALID"))
        }
        // "FATAL" anywhere in the message, in any case, gives BAD_DB. This is tested only after
        // the field checks.
        if (Regex("FATAL", RegexOption.IGNORE_CASE).containsMatchIn(msg)) {
            return faultOf(detail, "BAD_DB", null)
        }
        // Recognized database errors keep the code UNKNOWN but carry the mapped retry flag; a
        // deadlock, for example, gives retryable true.
        val databaseError = mapDatabaseError(msg)
        if (databaseError != null) {
            return OdooFault("UNKNOWN", databaseError.first, detail = detail, retryable = databaseError.second)
        }
        // As a last resort, the text depends only on whether the message is blank. describe still
        // ORs retryable false with the UNKNOWN template's flag.
        return OdooFault(
            "UNKNOWN",
            if (msg.isBlank())
                "Odoo could not save this. Tap Try again. If it fails again, tap Copy details and send it to your administrator."
            else
                "Odoo could not save this and gave a technical reason. Tap Try again. If it fails again, tap Copy details and send it to your administrator.",
            detail = detail, retryable = false,
        )
    }

    /**
     * A null message becomes "", so describe shows the template for code.
     */
    fun faultOf(detail: String, code: String, message: String?): OdooFault =
        OdooFault(code, message ?: "", detail = detail)

    /** A short sentence for an Odoo access error, without Odoo's boilerplate and model names. */
    fun accessDeniedMessage(raw: String): String {
        val text = raw.trim().removePrefix("Odoo denied this action:").trim()
        // The trim drops the leading space, so a text that already ends with this sentence is
        // returned unchanged and the sentence is not added twice.
        val suffix = " Ask your Odoo administrator for access if you need it.".trim()
        if (text.endsWith(suffix)) {
            return text
        }
        var result = Regex(
            """Uh-oh! Looks like you have stumbled upon some top-secret records\.\s*""",
            RegexOption.IGNORE_CASE,
        ).replace(text, "")
        result = Regex(
            "If you really, really need access.*$",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
        ).replace(result, "")
        // Given "Sorry, X (id=7) doesn't have 'write' access to: - Contact ...", the result is
        // "You do not have 'write' access to Contact ...". Group 2 runs to the end of the text,
        // and the next step strips the trailing boilerplate.
        val sorry = Regex(
            """Sorry,.*?\(id=\d+\)\s*doesn't have '(\w+)' access to:\s*-?\s*(.+)""",
            RegexOption.DOT_MATCHES_ALL,
        ).find(result)
        if (sorry != null) {
            result = "You do not have '" + sorry.groupValues[1] + "' access to " + sorry.groupValues[2].trim() + "."
        }
        // Cuts everything from the first boilerplate marker to the end of the text.
        val stripped = Regex(
            """(?s)\s*(This operation is allowed for the following groups|Records:|User:|Contact (your|the) administrator|\(Document type:|\(Operation:).*$""",
            RegexOption.IGNORE_CASE,
        ).replace(result, "").trim()
        // Removes parenthesized dotted model names such as " (res.partner)".
        val withoutModels = Regex("""\s*\([a-z_]+(\.[a-z_0-9]+)+\)""").replace(stripped, "")
        val collapsed = Regex("""\s+""").replace(withoutModels, " ")
        // The text is kept only when it is non-blank and not technical. Trailing dots and spaces
        // are trimmed so the added sentence follows a single period.
        if (collapsed.isNotBlank() && !technicalDetailPattern.containsMatchIn(collapsed)) {
            return collapsed.trimEnd('.', ' ') + ". Ask your Odoo administrator for access if you need it."
        }
        return "Odoo says your user may not do this. Ask your Odoo administrator for access if you need it."
    }

    /**
     * Map a known database error to a worker-friendly sentence and whether trying again may help.
     * Returns null for anything else.
     */
    fun mapDatabaseError(raw: String): Pair<String, Boolean>? {
        // Lowercasing once makes every check case-insensitive. The first matching branch wins, so
        // a message with both "null value in column" and "foreign key" gets the required-field
        // sentence.
        val m = raw.lowercase()
        return when {
            m.contains("invalid input syntax") ||
                m.contains("invalid input value") ||
                (m.contains("out of range") && m.contains("date")) ->
                "Odoo could not read a date or number this save sent. " +
                "Nothing is lost. Tap Try again; the app has fixed the value. " +
                "If it fails again, tap Copy details and send it to your administrator." to true
            m.contains("violates not-null constraint") || m.contains("null value in column") ->
                "Odoo needs a value that is still empty (a required field). " +
                "Open the form, fill the marked field and save again." to false
            m.contains("duplicate key") || (m.contains("already exists") && m.contains("unique")) ->
                "Odoo says this record already exists. " +
                "Search for it with Find Records and add your note there." to false
            m.contains("deadlock") || m.contains("could not serialize") || m.contains("concurrent update") ->
                "Odoo was busy with another change. " +
                "Tap Try again in a moment." to true
            m.contains("value too long") ->
                "One of the texts is too long for Odoo. " +
                "Shorten it and save again." to false
            m.contains("foreign key") ->
                "A record this save points to no longer exists in Odoo. " +
                "Pick it again and save." to false
            else -> null
        }
    }

    /** The message to show for [code]: the raw text, a known database sentence, or the template. */
    fun userMessage(raw: String?, code: String): String {
        // A null or blank raw text both yield the template message for code.
        var text = (raw ?: "").trim()
        if (text.isEmpty()) {
            return templateFor(code).message
        }
        // Technical text becomes a database sentence if one is recognized, otherwise the template.
        // Non-technical text is returned trimmed, with inner whitespace left as it is.
        if (text.isNotBlank() && technicalDetailPattern.containsMatchIn(text)) {
            val databaseError = mapDatabaseError(text)
            if (databaseError != null) {
                return databaseError.first
            }
            text = templateFor(code).message
        }
        return text
    }

    /** The sentence for an error [code] with Odoo's message [raw]; see [userMessage]. */
    @JvmStatic
    fun describe(raw: String?, code: String): String = userMessage(raw, code)

    /** Message and hint of the error for [e] in one line. */
    fun describeText(e: Throwable): String {
        val error = describe(e)
        // Message and hint are joined by one space and trimmed, so an empty hint leaves only the
        // message.
        return (error.message.trim() + " " + error.next.trim()).trim()
    }

    /** One line without secrets, cut to [maxLength] characters. */
    fun redact(maxLength: Int, raw: String?): String {
        // Runs of CR, LF and tab become one space, so the result is a single line.
        val flat = Regex("[\\r\\n\\t]+").replace(raw ?: "", " ")
        val withoutBearer = bearerPattern.replace(flat, "Bearer ***")
        // Keeps the key as written and replaces the separator with "=". "Authorization: Bearer
        // abc" first becomes "Authorization: Bearer ***" and then "Authorization=*** ***".
        val masked = secretPattern.replace(withoutBearer) { it.groupValues[1] + "=***" }
        // The cut keeps maxLength−1 characters plus an ellipsis, so the result is exactly
        // maxLength long: 600 characters with a maxLength of 500 give 499 characters plus "…".
        if (masked.length > maxLength) {
            return masked.substring(0, maxLength - 1) + "\u2026"
        }
        return masked
    }

    /**
     * Uses the same 500-character cap as the fault details.
     */
    fun redact(raw: String?): String = redact(500, raw)

    // The same texts under the names the screens call them by.
    fun accessDenied(raw: String): String = accessDeniedMessage(raw)

    fun friendlyMessage(raw: String): String = accessDeniedMessage(raw)

    fun explain(e: Throwable): ErrorCard = describe(e)

    fun message(e: Throwable): String = describeText(e)

    fun messageFor(e: Throwable): String = describeText(e)

    fun translate(raw: String?, code: String): String = userMessage(raw, code)
}

/** [OdooErrors.describeText] as a top-level function (PendingSavesView's retry pass imports it so). */
fun describeText(e: Throwable): String = OdooErrors.describeText(e)
