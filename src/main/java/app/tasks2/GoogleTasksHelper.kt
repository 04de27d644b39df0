package app.tasks2

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import app.activity.CalendarResult.CalendarListResult
import app.calendar.CalendarQuery2
import app.calls.CallLogSource
import app.form.PrefStore
import app.format.Formats
import outbox.HistoryStore as TokenCodec
import app.util.AiSettings as CalendPrefs
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import com.synoria.capture.google.TasksConsentActivity
import java.io.IOException
import java.net.SocketException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONException
import org.json.JSONObject

/** Google Tasks sign-in, account checks and task (de)serialisation. */
object GoogleTasksHelper {

    /** Guards the account check and the first save of the account. */
    @JvmField
    val LOCK = Any()

    /** Stable prefs filename used by every Google helper. */
    const val PREFS: String = "wpg_google"

    /** Join the non-blank parts of a status message for display. */
    fun describeStatus(code: Int?, detail: String = ""): String {
        // A null code and a blank detail give "". A code of 7 with no detail gives "Google status
        // 7".
        val parts = listOf(code?.let { "Google status $it" }, detail.takeIf { it.isNotBlank() })
            .filterNotNull()
        return parts.joinToString(", ")
    }

    /**
     * Build the task sent to Google: the cleaned title, the notes with an attribution footer and
     * the `[OQC-GT:opId]` marker, and the due date as a UTC midnight timestamp.
     */
    fun buildTaskBody(draft: GoogleTaskDraft, opId: String, sourceLabel: String, odooUrl: String?): GoogleTaskBody {
        val footer = StringBuilder("Captured with Odoo Quick Capture")
        if (!sourceLabel.isBlank()) {
            footer.append(" (")
            // The source label is capped at 60 characters after its control characters and
            // whitespace runs are collapsed.
            footer.append(cleanLine(sourceLabel).take(60))
            footer.append(")")
        }
        // Only a short https link without whitespace is added.
        val link = odooUrl?.trim()?.takeIf {
            // The link must stay on one footer line and within the 300-character cap.
            it.startsWith("https://") && it.length <= 300 && it.none { c -> c.isWhitespace() }
        }
        if (link != null) {
            footer.append("\nOdoo: ")
            footer.append(link)
        }
        // The marker stays the last line of the body, after any truncation of the notes.
        val footerText = footer.append("\n").append("[OQC-GT:$opId]").toString()
        // Room for the notes, leaving the body at most 8192 characters. With a 100-character
        // footer the room is 8090, and longer notes are cut to 8089 plus an ellipsis. That gives
        // 8090 + "\n\n" + 100 = 8192.
        val room = 8190 - footerText.length
        var notes = draft.notes.replace("\r\n", "\n").replace("\r", "\n")
            .filter { it == '\n' || it == '\t' || !Character.isISOControl(it) }
            .trim()
        if (notes.length > room) {
            // maxOf keeps the cut from going negative when the footer alone is longer than 8189
            // characters; the notes are then just the ellipsis.
            notes = notes.substring(0, maxOf(0, 8189 - footerText.length)).trimEnd() + "\u2026"
        }
        // An empty note gives a body that is only the footer.
        val body = if (notes.isNotEmpty()) notes + "\n\n" + footerText else footerText
        val title = cleanLine(draft.title)
        val due = draft.due?.let { it.format(DateTimeFormatter.ISO_LOCAL_DATE) + "T00:00:00.000Z" }
        return GoogleTaskBody(title, body, due)
    }

    /** One hour before [millis], as a UTC timestamp in Google's format. */
    fun formatUpdatedMin(millis: Long): String =
        Instant.ofEpochMilli(millis - 3600000L).atZone(ZoneOffset.UTC)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))

    /** The reason [draft] cannot be sent, or null when it can. */
    fun validate(draft: GoogleTaskDraft): String? {
        if (cleanLine(draft.title).isBlank()) return "Google Task needs a title."
        if (draft.listId.isBlank()) return "Choose a Google Tasks list."
        return null
    }

    /**
     * Confirm the account Google handed back is the expected one, and store it on the first
     * connection.
     */
    fun resolveAccount(context: Context, result: AuthorizationResult, expected: String): SignInResult {
        val returnedEmail = result.toGoogleSignInAccount()?.email.orEmpty()
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // The check, the first save and the re-read run under one lock. Without it, two sign-ins
        // could both see no stored account and each store a different one.
        val problem = synchronized(LOCK) {
            // The returned account must match the expected one and the stored one.
            val mismatch = checkAccountMatch(expected, returnedEmail) ?: run {
                val connected = prefs.getString("account_email", "").orEmpty()
                val belongsToConnected = checkAccountMatch(connected, returnedEmail) ?: run {
                    // On the first connection any stored list choice belonged to no confirmed
                    // account, so it falls back to "@default" and the cached lists are dropped.
                    if (connected.isBlank()) {
                        // First connection: store the returned account and reset the list choice.
                        if (!prefs.edit()
                                .putString("account_email", returnedEmail.trim())
                                .putString("list_id", "@default")
                                .remove("list_title")
                                .remove("lists")
                                .commit()) {
                            return@synchronized "Google account could not be saved. Try connecting again."
                        }
                    }
                    // The stored account must now be the returned one.
                    val appliedEmail = prefs.getString("account_email", "").orEmpty()
                    if (!sameAccount(appliedEmail, returnedEmail))
                        "Google account changed during sign-in. Connect again."
                    else null
                }
                belongsToConnected
            }
            mismatch
        }
        if (problem != null) {
            val err = SignInError(FailureKind.NOT_REGISTERED, "Google account needs attention", problem,
                "Open Google Calendar & Tasks settings.")
            return SignInFailure(err.formatTitle(), err)
        }
        // signIn only calls this after seeing a non-empty access token, so a result without one
        // fails here.
        return ConnectedAccount(result.accessToken!!)
    }

    /** Distinct addresses of the Google calendars on this device. */
    fun listDistinctEmails(context: Context): List<String> =
        ((CalendarQuery2(context).queryCalendars() as? CalendarListResult)?.calendars ?: emptyList())
            .filter { it.isGoogle && !it.email.isBlank() }
            .map { it.email }
            .distinctBy { normalizeEmail(it) }

    /** The problem with the returned account, or null when it matches the expected one. */
    fun checkAccountMatch(expected: String, returned: String): String? = when {
        returned.isBlank() -> "Google did not confirm the account. " +
            "Choose a Google calendar in Calendar check, then connect again."
        expected.isNotBlank() && !sameAccount(expected, returned) ->
            "Google returned a different account. Connect using " + expected + "."
        else -> null
    }

    /** Run the Google Tasks authorization and turn its outcome into a [SignInResult]. */
    fun signIn(ctx: Context): SignInResult {
        // Any exception from the availability check counts as missing Play services.
        val code = runCatching {
            GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(
                ctx.applicationContext, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        }.getOrDefault(ConnectionResult.SERVICE_MISSING)
        playServicesError(code)?.let {
            return SignInFailure(it.formatTitle(), it)
        }

        return try {
            val email = resolveAccountEmail(ctx)
            // Identify the account explicitly.
            val application = ctx.applicationContext
            val request = buildAuthRequest(email)
            // This blocks for up to 90 seconds, and Tasks.await throws IllegalStateException on
            // the main thread. A time-out lands in errorForException as a TimeoutException.
            val result = Tasks.await(Identity.getAuthorizationClient(application).authorize(request), 90, TimeUnit.SECONDS)
            val token = result.accessToken
            // The order matters: a result that still needs consent carries no token, so the
            // resolution is checked before the token, and the token before the scope.
            when {
                // Google needs the user to approve again: hand the consent screen back.
                result.hasResolution() -> {
                    val pi = result.pendingIntent
                    if (pi != null) ConsentPending(pi)
                    else {
                        val err = SignInError(
                            FailureKind.OTHER,
                            "Google sign-in could not be started.",
                            "Google asked for a confirmation but gave no screen to show.",
                            "Try again.",
                            "no pendingIntent")
                        SignInFailure(err.formatTitle(), err)
                    }
                }
                token.isNullOrEmpty() -> {
                    val err = signInFailure(Activity.RESULT_OK, null, tokenGranted = false, scopeGranted = false)
                    SignInFailure(err.formatTitle(), err)
                }
                result.grantedScopes.any { it == "https://www.googleapis.com/auth/tasks" } ->
                    resolveAccount(ctx, result, email)
                else -> {
                    val err = signInFailure(Activity.RESULT_OK, null, tokenGranted = true, scopeGranted = false)
                    SignInFailure(err.formatTitle(), err)
                }
            }
        } catch (ex: IllegalStateException) {
            SignInFailure(ex.message ?: "Choose the Google account in settings.", null)
        } catch (ex: Exception) {
            // Await failures wrap the ApiException, so the status code is looked for down the
            // cause chain.
            val err = errorForException(ex, findApiStatusCode(ex))
            SignInFailure(err.formatTitle(), err)
        }
    }

    /** The problem when the Tasks account and the calendar account differ, or null. */
    fun calendarAccountProblem(email: String, calendarEmail: String?, calendarIsGoogle: Boolean): String? {
        // && binds tighter than ||. A blank email is never a problem; otherwise the calendar must
        // be Google's and carry the same account.
        if (email.isBlank() || calendarIsGoogle && calendarEmail != null && sameAccount(email, calendarEmail)) {
            return null
        }
        return "Choose a Google calendar for $email in Calendar check. Calendar and Tasks must use the same account."
    }

    /** Collapse control characters and whitespace runs to single spaces and cap the length. */
    fun cleanLine(s: String): String =
        Formats.clip(1024, Regex("[\\p{Cntrl}\\s]+").replace(s, " "))

    /** The Google Tasks API client for this app. */
    fun createClient(context: Context): GoogleTasksClient {
        val applicationContext = context.applicationContext!!
        val preferences = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val base = preferences.getString("test_base", "") ?: ""
        val token = preferences.getString("test_token", "")
        val endpoint = testEndpoint(base, TokenCodec.decrypt(token ?: ""))
        val tokenProvider = CallLogSource(applicationContext, 0)
        return GoogleTasksClient(endpoint.first, tokenProvider)
    }

    /** Colon-separated hex digest of the app's first signing certificate, or null. */
    fun signingFingerprint(context: Context, algorithm: String): String? = runCatching {
        val packageManager = context.packageManager
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            val signingInfo = packageManager.getPackageInfo(context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            when {
                signingInfo == null -> null
                // With several signers the APK content signers are read, otherwise the certificate
                // history.
                signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                else -> signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        // Only the first certificate is hashed. No signer gives null, and so does any failure,
        // such as an unknown algorithm.
        val bytes = signatures?.firstOrNull()?.toByteArray() ?: return@runCatching null
        // Each byte becomes two uppercase hex digits, so bytes 0x0A, 0xFF give "0A:FF".
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString(":") { "%02X".format(it) }
    }.getOrNull()

    /**
     * The account address to sign in with: the stored one, or else the account of the selected
     * Google calendar.
     */
    fun resolveAccountEmail(ctx: Context): String {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString("account_email", "") ?: ""
        if (stored.isBlank()) {
            // The selected calendar only matters when no account is stored. A missing or
            // non-Google selection throws IllegalStateException, and signIn shows its message.
            val calendarId = CalendPrefs.sp.getLong("calendarId", -1L)
            if (calendarId > 0L) {
                val calendars = (CalendarQuery2(ctx).queryCalendars() as? CalendarListResult)?.calendars ?: emptyList()
                val selected = calendars.firstOrNull { it.id == calendarId }
                    ?: throw IllegalStateException("The selected calendar is unavailable. Choose it again in Calendar check before connecting Google Tasks.")
                val calendarEmail = selected.email
                if (!selected.isGoogle || calendarEmail.isBlank()) {
                    throw IllegalStateException("Choose a Google calendar in Calendar check to use the same account for Calendar and Tasks.")
                }
                calendarAccountProblem(stored, calendarEmail, selected.isGoogle)?.let {
                    throw IllegalStateException(it)
                }
                return if (stored.isBlank()) calendarEmail else stored
            }
        }
        return stored
    }

    /** The error card for a sign-in that returned without a usable result. */
    fun signInFailure(resultCode: Int, apiCode: Int?, tokenGranted: Boolean, scopeGranted: Boolean): SignInError {
        // Token and scope are only told apart for RESULT_OK with no status or a success status. If
        // both were granted, this falls through to the closed-without-finishing card.
        if (resultCode == Activity.RESULT_OK) {
            when {
                apiCode == null || apiCode == CommonStatusCodes.SUCCESS -> when {
                    !tokenGranted -> return SignInError(
                        FailureKind.NO_TOKEN,
                        "Google did not hand over a permission.",
                        "The sign-in finished but Google returned no access.",
                        "Tap Connect Google again.",
                        "result OK, no token",
                    )
                    !scopeGranted -> return SignInError(
                        FailureKind.SCOPE_REFUSED,
                        "Google Tasks was not allowed.",
                        "You signed in but did not allow access to Google Tasks, or the Tasks permission is " +
                            "not on the app's consent screen.",
                        "Tap Connect Google and tick the Tasks permission. If it is not offered, check " +
                            "step 5 of \"Set up Google Tasks\".",
                        "result OK, scope missing",
                    )
                }
            }
        }
        // A reported status code is the precise answer; without one Google closed its screen
        // without an error.
        apiCode?.takeIf { it != CommonStatusCodes.SUCCESS }
            ?.let { return errorForStatusCode(it) }
        return SignInError(
            FailureKind.CLOSED_UNKNOWN,
            "Google closed the sign-in without finishing.",
            "Android only says that Google's screen ended. If you pressed Back or Cancel, nothing is " +
                "wrong. If you did not, the usual cause is the one-time setup: the app is not registered " +
                "with Google yet, or your Google address is not on the test-user list, so Google blocks " +
                "the screen after you pick the account.",
            "Tap Connect Google and press Allow. If it ends the same way again, open \"Set up Google " +
                "Tasks\" and check steps 4 and 5.",
            "result code $resultCode, no status",
        )
    }

    /** Read a [PendingOperation] from its stored JSON record. */
    @Throws(JSONException::class)
    fun parseStoredTask(obj: JSONObject): PendingOperation {
        // getString throws JSONException when "op" is missing, so a record without an id is
        // rejected.
        val id = obj.getString("op")
        val title = obj.optString("title")
        val notes = obj.optString("notes")
        // optString gives the text "null" for a JSON null, so it is treated as no date. An
        // unreadable date also becomes null rather than rejecting the record.
        val dueText = obj.optString("due").takeUnless { it == "null" }
        val due = try {
            if (dueText != null && !dueText.isBlank()) LocalDate.parse(dueText.trim()) else null
        } catch (_: DateTimeParseException) {
            null
        }
        // A record without a list goes to "@default".
        val list = obj.optString("list", "@default")
        val draft = GoogleTaskDraft(title, notes, due, list)
        return PendingOperation(
            opId = id,
            draft = draft,
            sourceLabel = obj.optString("src"),
            url = if (!obj.isNull("url")) obj.optString("url") else null,
            created = obj.optLong("created"),
            status = runCatching { TaskStatus.valueOf(obj.optString("st")) }.getOrDefault(TaskStatus.PENDING),
            taskId = obj.optString("tid"),
            link = obj.optString("link"),
            error = obj.optString("err"),
            attempts = obj.optInt("n"),
            lastAttempt = obj.optLong("last"),
        )
    }

    /** The error card for a Google Play services availability code, or null when it is usable. */
    fun playServicesError(code: Int): SignInError? = when (code) {
        ConnectionResult.SUCCESS -> null
        ConnectionResult.SERVICE_MISSING -> SignInError(
            FailureKind.NO_PLAY_SERVICES,
            "This phone has no Google Play services.",
            "Google sign-in needs Google Play services, which this phone (or this user space) does not have.",
            "Use the Odoo to-do instead: the task goes to Odoo and nothing else is needed.",
            describeStatus(code, "SERVICE_MISSING"),
        )
        // Mapped to status 2 and 3 so these cases share the same cards as the sign-in errors.
        ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> errorForStatusCode(2)
        ConnectionResult.SERVICE_DISABLED -> errorForStatusCode(3)
        else -> SignInError(
            FailureKind.NO_PLAY_SERVICES,
            "Google Play services is not usable.",
            "Google Play services reported a problem (code $code).",
            "Open the Play Store, update Google Play services, then try again.",
            describeStatus(code, ""),
        )
    }

    /** Translate a Play services status code into a kind, cause and fix. */
    fun errorForStatusCode(code: Int?): SignInError = when (code) {
        // Developer error or sign-in failed.
        10, 12500 -> SignInError(
            FailureKind.NOT_REGISTERED,
            "Google does not know this app yet.",
            "Google only lets an app use your Tasks after the app is registered in a Google Cloud project " +
                "(package name and signing fingerprint). That registration is missing or does not match this build.",
            "Open \"Set up Google Tasks\" (one time, about 5 minutes) and check step 4: the app's package name " +
                "and SHA-1 must be registered, and your Google address must be a test user.",
            describeStatus(code, ""),
        )
        // Cancelled.
        16, 12501 -> SignInError(
            FailureKind.CANCELLED,
            "Google sign-in was cancelled.",
            "Google's screen was closed before it finished.",
            "Tap Connect Google and press Allow when Google asks. If you did not cancel and this " +
                "repeats, open \"Set up Google Tasks\".",
            describeStatus(code, ""),
        )
        7 -> SignInError(
            FailureKind.OFFLINE,
            "No connection to Google.",
            "The phone could not reach Google.",
            "Check the internet connection and try again.",
            describeStatus(code, ""),
        )
        15 -> SignInError(
            FailureKind.TIMEOUT,
            "Google did not answer in time.",
            "The connection is slow or Google is busy.",
            "Try again in a minute.",
            describeStatus(code, ""),
        )
        4, 5 -> SignInError(
            FailureKind.SIGN_IN_REQUIRED,
            "Your Google account needs to sign in again.",
            "Android no longer has a valid sign-in for the account (password changed, or the account was removed).",
            "Open Android Settings > Passwords & accounts, sign in to the account again, then tap Connect Google.",
            describeStatus(code, ""),
        )
        3 -> SignInError(
            FailureKind.PLAY_SERVICES_OFF,
            "Google Play services is switched off.",
            "Google sign-in is part of Google Play services.",
            "Open Android Settings > Apps > Google Play services > Enable.",
            describeStatus(code, ""),
        )
        2 -> SignInError(
            FailureKind.PLAY_SERVICES_OLD,
            "Google Play services is too old.",
            "Google sign-in needs a newer Google Play services.",
            "Update Google Play services in the Play Store, then try again.",
            describeStatus(code, ""),
        )
        17 -> SignInError(
            FailureKind.API_UNAVAILABLE,
            "Google sign-in is not available on this phone.",
            "This phone does not offer the Google sign-in this app uses (phones without Google services, or a profile without them).",
            "Use the Odoo to-do instead: the task goes to Odoo and nothing else is needed.",
            describeStatus(code, ""),
        )
        8, 13 -> SignInError(
            FailureKind.GOOGLE_ERROR,
            "Google had a problem.",
            "Google's sign-in service reported an internal error.",
            "Try again in a minute. If it repeats, open \"Set up Google Tasks\" and check the steps.",
            describeStatus(code, ""),
        )
        else -> SignInError(
            FailureKind.OTHER,
            "Google sign-in failed.",
            "Google returned an unexpected answer.",
            "Try again. If it repeats, open \"Set up Google Tasks\" and check the steps.",
            describeStatus(code, ""),
        )
    }

    /** Translate an exception from the sign-in call into a kind, cause and fix. */
    fun errorForException(ex: Exception, apiCode: Int?): SignInError = when {
        // Checked first so the detail says "timeout" rather than a status code.
        ex is TimeoutException -> {
            val base = errorForStatusCode(15)
            SignInError(base.kind, "Google did not answer in time.", base.explanation, base.nextStep, "timeout")
        }
        // A Google status code is more precise than the exception class, so it wins over the
        // network checks.
        apiCode != null -> errorForStatusCode(apiCode)
        // UnknownHostException and SocketException are both IOExceptions; all three count as being
        // offline.
        ex is UnknownHostException || ex is SocketException || ex is IOException -> errorForStatusCode(7)
        else -> SignInError(
            FailureKind.OTHER,
            "Google sign-in failed.",
            "Something unexpected stopped the sign-in.",
            "Try again. If it repeats, open \"Set up Google Tasks\" and press Test connection.",
            ex.javaClass.simpleName,
        )
    }

    /** Whether both addresses name the same, non-empty account. */
    fun sameAccount(a: String, b: String): Boolean {
        val leftEmail = normalizeEmail(a)
        val rightEmail = normalizeEmail(b)
        // Comparison ignores case and surrounding spaces; two blank addresses never count as the
        // same account.
        return leftEmail.isNotBlank() && leftEmail == rightEmail
    }

    /** Store the selected Google calendar's account, or else the trimmed stored account. */
    fun syncAccountEmail(context: Context) {
        val prefs = PrefStore(context, 1)
        // A calendar id of zero or below, including the default -1, means none is selected.
        val calendarId = CalendPrefs.sp.getLong("calendarId", -1L).takeIf { it > 0L }
        val selected = if (calendarId == null) null else {
            ((CalendarQuery2(context).queryCalendars() as? CalendarListResult)?.calendars ?: emptyList())
                .firstOrNull { it.id == calendarId }
        }
        val stored = prefs.prefs.getString("account_email", "") ?: ""
        val calendarEmail = selected?.email
        // The selected Google calendar's account takes precedence over the stored one. When both
        // are blank nothing is written, so the stored value stays.
        val email = if (selected != null && selected.isGoogle && !calendarEmail.isNullOrBlank()) {
            calendarEmail.trim()
        } else {
            stored.trim()
        }
        if (!email.isBlank()) prefs.setAccountEmail(email)
    }

    fun normalizeEmail(value: String): String = value.trim().lowercase()

    /** Parse one Google Tasks v1 JSON resource; fields not read here are ignored. */
    fun parseRemoteTask(o: JSONObject): GTask {
        // optString gives "" for missing fields; an empty due or link becomes null, and a missing
        // status means needsAction.
        val id = o.optString("id")
        return GTask(
            id = id,
            title = o.optString("title"),
            notes = o.optString("notes"),
            due = o.optString("due").takeIf { it.isNotEmpty() },
            status = o.optString("status", "needsAction"),
            webLink = o.optString("webViewLink").takeIf { it.isNotEmpty() },
            updated = o.optString("updated"),
        )
    }

    /** Ask for the Tasks scope, pinned to [email] when one is known. */
    fun buildAuthRequest(email: String): AuthorizationRequest {
        // signIn checks the granted scopes for exactly this string.
        val scopes = listOf(Scope("https://www.googleapis.com/auth/tasks"))
        val builder = AuthorizationRequest.builder().setRequestedScopes(scopes)
        // "com.google" is the Android account type for Google accounts. A blank email pins no
        // account.
        if (!email.isBlank()) builder.setAccount(Account(email, "com.google"))
        return builder.build()
    }

    /**
     * Fail when the selected calendar is a Google one and the Tasks account is missing or differs
     * from it.
     */
    fun checkCalendarAccount(context: Context, calendarId: Long) {
        // A failed sync is ignored, and the account is read afterwards so any synced value is
        // checked.
        runCatching { syncAccountEmail(context) }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val email = prefs.getString("account_email", "") ?: ""
        val selected = ((CalendarQuery2(context).queryCalendars() as? CalendarListResult)?.calendars ?: emptyList())
            .firstOrNull { it.id == calendarId }
        // With an account set, a missing or non-Google calendar is a problem. With no account set,
        // only a Google calendar is.
        val isGoogle = selected != null && selected.isGoogle
        val missing = if (email.isBlank() && isGoogle) {
            "Choose your Google account first (Settings > Google Calendar & Tasks > Google account). Calendar and Tasks use that one account."
        } else {
            null
        }
        if (missing != null) throw IllegalStateException(missing)
        if (!email.isBlank()) {
            calendarAccountProblem(email, selected?.email, selected != null && selected.isGoogle)?.let {
                throw IllegalStateException(it)
            }
        }
    }

    /** The Tasks endpoint: the `test_base` setting when one is set, else the public endpoint. */
    fun testEndpoint(base: String, token: String): Pair<String, Boolean> {
        if (base.isBlank()) return Pair("https://tasks.googleapis.com", false)
        return Pair(base.trim(), true)
    }

    /** URL-encode a path segment, keeping `@` and using `%20` for spaces. */
    fun urlEncode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%40", "@")

    /** Open the Tasks consent screen. */
    fun openConsent(ctx: Context) {
        // NEW_TASK lets this start from a context that is not an Activity.
        ctx.startActivity(Intent(ctx, TasksConsentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Where the user revokes the app's access to the Google account. */
    const val CONSOLE_ACCOUNT_PERMISSIONS: String = "https://myaccount.google.com/permissions"

    /**
     * Opens the consent screen. False when the last recorded failure says the app is not
     * registered yet (set-up step 4); the consent screen still tries again.
     */
    fun connect(ctx: Context): Boolean {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val registered = prefs.getString("fail_kind", null) != FailureKind.NOT_REGISTERED.name
        openConsent(ctx)
        return registered
    }

    /** Drops the stored list choice, lists and failure, keeping the linked account. */
    fun resetLocalState(prefs: android.content.SharedPreferences) {
        synchronized(LOCK) {
            val email = prefs.getString("account_email", "") ?: ""
            prefs.edit().clear().putString("account_email", email).apply()
        }
    }

    /** Pull the status code out of a GMS failure (up to six causes deep) for [errorForStatusCode]. */
    fun findApiStatusCode(ex: Exception): Int? {
        var cause: Throwable? = ex
        var depth = 0
        // The exception itself and at most five causes are checked, six levels in all. The limit
        // also ends the loop on a cause cycle.
        while (cause != null && depth++ < 6) {
            if (cause is ApiException) return cause.statusCode
            cause = cause.cause
        }
        return null
    }

    /** A date from a map value that is a date, a date-time or a `yyyy-MM-dd` string. */
    fun dateValue(key: String, map: Map<String, Any?>): LocalDate? {
        when (val value = map[key]) {
            is LocalDateTime -> return value.toLocalDate()
            is LocalDate -> return value
            is String -> {
                // Only the first ten characters are parsed, so a date-time string yields its date.
                // Unparseable text gives null.
                val text = value.take(10)
                try {
                    if (!text.isBlank()) return LocalDate.parse(text.trim())
                } catch (_: DateTimeParseException) {
                }
            }
        }
        return null
    }

    /** A trimmed string map value, or "" when it is missing or not a string. */
    fun stringValue(key: String, map: Map<String, Any?>): String =
        (map[key] as? String)?.trim() ?: ""
}
