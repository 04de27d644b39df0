/*
 * AppServices's health-check role (DiagnosticsBuilder.buildChecks, HealthChecks.runAll): a Context, the
 * device facts, the phone maker's quirks and the server session in the four slots, and the Odoo and
 * calls health readings. The other roles are in AppServices.
 */
package app.dispatch

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import device.DeviceFacts
import device.OemInfo
import android.content.pm.PackageManager
import app.calls.CallScreening
import app.calls.CallsSupport
import app.capture.model.SessionManager
import app.health.CallsHealth
import app.health.OdooHealth
import app.health.OdooVersionState
import app.activity.ServerProfiles as OdooVersions
import app.dispatch.OdooSyncHelper as AppHelpers
import app.form.PrefStore as PreferenceStore
import app.domain.OdooVersion as ServerInfo
import app.domain.ModelCalls as ServerInfoParser
import app.server.ServerSession
import app.server.VersionSupport
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

@Suppress("UNCHECKED_CAST")
class AppServices2 {
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    @JvmField
    var fourth: Any? = null

    /** The health-check role: a Context, Lazy device facts, Lazy maker quirks and a Lazy server session. */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?) {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }


    /**
     * Needs a Context in the first slot and a Lazy<ServerSession?> in the fourth. A failed status
     * read or a disconnected server returns the all-empty report at the end.
     */
    fun odooHealth(): OdooHealth {
        val context = first as Context
        val status = runCatching { SessionManager.getSettings() }.getOrNull()
        if (status != null) {
            val host = status.baseUrl
            if (status.connected) {
                val session = (fourth as Lazy<ServerSession?>).value
                var hostHash = ""
                // Without session info, the version falls back to the server version saved in the
                // active profile, parsed as an empty string when none is saved.
                val info: ServerInfo? = session?.info ?: run {
                    val version = runCatching {
                        val appContext = context.applicationContext
                        AppHelpers(27, PreferenceStore(appContext, 2)).activeProfile()?.serverVersion
                    }.getOrNull()
                    ServerInfoParser.parseVersion(version ?: "", null)
                }
                // Maps the classification by ordinal position, so reordering or adding constants
                // in that enum changes the result. An ordinal above 4 throws.
                val state = when (VersionSupport.classify(info).ordinal) {
                    0 -> OdooVersionState.LIVE_VERIFIED
                    1 -> OdooVersionState.ADAPTED_DESIGNED
                    2 -> OdooVersionState.UNVERIFIED_NEWER
                    3 -> OdooVersionState.UNSUPPORTED_OLD
                    4 -> OdooVersionState.VERSION_UNKNOWN
                    else -> throw NoWhenBranchMatchedException()
                }
                // The salt is created once and saved in the "compat_health" preferences, so one
                // host always hashes the same on a device but differently across devices.
                val prefs = context.applicationContext.getSharedPreferences("compat_health", 0)
                var salt = prefs.getString("salt", null)
                if (salt == null) {
                    salt = UUID.randomUUID().toString()
                    prefs.edit().putString("salt", salt).apply()
                }
                val sessionLost = status.sessionLost
                val verified = session?.verified
                val version = info?.formatVersion() ?: ""
                val edition = if (info != null) (if (info.enterprise) "Enterprise" else "Community") else ""
                // Without server info, the key comes from a named "newest-assumed" version.
                val versionKey = info?.let { OdooVersions.createProfileFromInfo(it).id }
                    ?: OdooVersions.createProfile("newest-assumed", null, 99, 0).id
                val message = session?.message ?: ""

                val lowered = host.lowercase(Locale.ROOT)
                val bare = lowered.removePrefix("https://").removePrefix("http://")
                val withoutPath = bare.substringBefore('/')
                val hostName = withoutPath.substringBefore(':')
                val hostKind = when {
                    hostName.isEmpty() -> "none"
                    hostName == "localhost" || hostName == "10.0.2.2" || hostName.startsWith("127.") ||
                        hostName.endsWith(".localhost") || hostName.endsWith(".test") -> "local-test"
                    hostName.endsWith(".odoo.com") -> "odoo-online"
                    hostName.endsWith(".odoo.sh") -> "odoo-sh"
                    // Runs after the local checks, so 127.x.x.x is already local-test. The pattern
                    // checks only the digit counts, not the octet ranges.
                    Regex("\\d{1,3}(\\.\\d{1,3}){3}").matches(hostName) -> "ip-address"
                    else -> "own-domain"
                }

                // Only a salted, shortened hash of the host leaves this method.
                val hashSource = host.trim().lowercase(Locale.ROOT).removePrefix("https://").removePrefix("http://")
                val hashHost = hashSource.substringBefore('/')
                if (hashHost.isNotEmpty()) {
                    val digest = MessageDigest.getInstance("SHA-256")
                        .digest("$salt|$hashHost".toByteArray(Charsets.UTF_8))
                    // Keeps the first three digest bytes as six lowercase hex characters.
                    hostHash = digest.take(3).joinToString("") { "%02x".format(it) }
                }
                return OdooHealth(true, sessionLost, verified, version, edition, state, versionKey, message, hostKind, hostHash)
            }
        }
        return OdooHealth(false, false, null, "", "", OdooVersionState.VERSION_UNKNOWN, "", "", "", "")
    }

    fun callsHealth(): CallsHealth {
        val context = first as Context
        // Any failure reads as screening disabled.
        val screening = runCatching { CallScreening.from(context).state().enabled }.getOrDefault(false)
        // True only when every required permission is granted; an exception also counts as false.
        val permissions = runCatching {
            val missing = ArrayList<String>()
            for (permission in CallsSupport.REQUIRED_PERMISSIONS) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission)
                }
            }
            missing.isEmpty()
        }.getOrDefault(false)
        return CallsHealth(screening, permissions)
    }

    // The health-check role (DiagnosticsBuilder.buildChecks): a Context, the device facts, the
    // phone maker's quirks and the server session, each lazy slot read once.
    val context: Context get() = first as Context
    val cache: Lazy<DeviceFacts> get() = second as Lazy<DeviceFacts>
    val lock: Lazy<OemInfo> get() = third as Lazy<OemInfo>
    val store: Lazy<ServerSession?> get() = fourth as Lazy<ServerSession?>

    fun buildHealthReport(): OdooHealth = odooHealth()

    fun getPermissionStatus(): CallsHealth = callsHealth()

    fun hasPlayServices(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    fun getAppVersion(): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""
}
