/*
 * Builds the list of health rows that the diagnostics screen shows, one row per check of the
 * phone, the app's permissions and the Odoo connection. buildChecks runs on an AppServices2
 * receiver and reads a device snapshot from cache, a brand profile from lock and the server data
 * in store. It probes Android services, mostly inside runCatching, and turns each answer into a
 * HealthRow that has a level, a summary, an optional detail and an optional HealthFix.
 * buildCompaniesCheck, formatOffset and prefixWithSpace are helpers that produce single rows or
 * pieces of text.
 */
package app.util

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.DocumentsContract
import app.calendar.CalendarAccessChecker
import app.calendar.CalendarResolver
import app.calendar.CalendarStatus
import app.dispatch.AppServices
import app.dispatch.AppServices2
import app.health.ActionType
import app.health.AssistStatus
import app.health.CalendarHealth
import app.health.CheckCategory
import app.health.CheckLevel
import app.health.CompaniesHealth
import app.health.FolderHealth
import app.health.HealthFix
import app.health.HealthRow
import app.health.NotificationHealth
import app.health.OdooVersionState
import com.synoria.capture.assist.AssistSetup
import com.synoria.capture.assist.AssistSetupState
import device.Brand
import device.HealthGuide
import device.SpaceOwner
import device.deviceVersionName
import app.media.AttachVault
import app.media.MediaSource
import kotlin.math.abs

/**
 * The object holds no fields, so every call builds new rows from the current state of the phone
 * and the app.
 */
object DiagnosticsBuilder {
    /**
     * Four cases are tested in order, so the first one that matches decides the row. A failed read
     * with no companies gives WARN. No companies without a failure gives INFO. Exactly one company
     * gives INFO. Anything else gives OK, or WARN when failed is set. The detail lines drop blank
     * parts before they are joined with newlines. For example, count 3 with a blank defaultName
     * and failed false gives OK, the detail "No default company chosen yet." plus any diagLines,
     * and the fix label "Choose a default company".
     */
    fun buildCompaniesCheck(health: CompaniesHealth): HealthRow = with(health) {
        when {
            // This case has to come before the plain count <= 0 case, or a failed read would be
            // shown only as INFO and its error text would be lost.
            failed && count <= 0 -> HealthRow(
                id = CheckCategory.COMPANIES,
                level = CheckLevel.WARN,
                summary = "Companies: not read yet",
                detail = listOf(
                    error,
                    hint,
                    diagLines.joinToString("\n"),
                )
                    .filter { it.isNotBlank() }
                    .joinToString("\n"),
                fix = HealthFix(
                    label = "Refresh companies",
                    kind = ActionType.REFRESH_COMPANIES,
                    guide = null,
                ),
            )

            // Only the hint is used as the detail here; diagLines and error are not added.
            count <= 0 -> HealthRow(
                id = CheckCategory.COMPANIES,
                level = CheckLevel.INFO,
                summary = "Companies: not read yet",
                detail = hint,
                fix = HealthFix(
                    label = "Refresh companies",
                    kind = ActionType.REFRESH_COMPANIES,
                    guide = null,
                ),
            )

            // This case stays INFO even when failed is true, and the error text is not included.
            // distinct() drops a repeated line, for example a hint that matches the fixed
            // sentence.
            count == 1 -> HealthRow(
                id = CheckCategory.COMPANIES,
                level = CheckLevel.INFO,
                summary = "Companies: 1 detected (source $source)",
                detail = listOf(
                    "Odoo gave this user one company, so no company choice is shown.",
                    hint,
                    diagLines.joinToString("\n"),
                )
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString("\n"),
                fix = HealthFix(
                    label = "Refresh companies",
                    kind = ActionType.REFRESH_COMPANIES,
                    guide = null,
                ),
            )

            else -> HealthRow(
                id = CheckCategory.COMPANIES,
                level = if (failed) CheckLevel.WARN else CheckLevel.OK,
                summary = "Companies: $count detected (source $source)",
                detail = listOf(
                    defaultName.takeIf { it.isNotBlank() }?.let { "Default company: $it" }
                        ?: "No default company chosen yet.",
                    if (failed) error else "",
                    diagLines.joinToString("\n"),
                )
                    .filter { it.isNotBlank() }
                    .joinToString("\n"),
                fix = HealthFix(
                    label = if (defaultName.isBlank()) "Choose a default company" else "Open companies",
                    kind = ActionType.OPEN_COMPANIES,
                    guide = null,
                ),
            )
        }
    }

    /**
     * The sign is dropped, so the text does not say whether the phone is ahead or behind. Below 90
     * seconds the value is shown in seconds; from 90 up it is whole minutes, rounded down by
     * integer division. For example, -45 gives "45s", 150 gives "2 min" and 299 gives "4 min".
     */
    fun formatOffset(seconds: Long): String {
        val abs = abs(seconds)
        return when {
            abs < 90 -> "${abs}s"
            else -> "${abs / 60} min"
        }
    }

    /**
     * A blank string, including one made only of spaces, gives "". Any other text gets one leading
     * space, so "abc" becomes " abc". This lets an optional word be added straight after a version
     * number.
     */
    fun String.prefixWithSpace(): String {
        return if (isBlank()) "" else " $this"
    }

    /**
     * Checks are appended in a fixed order, and that order is the order of the rows. Most checks
     * always add exactly one row. The autostart, companies, clock and calendar checks add a row
     * only when their condition is met or their data could be read.
     */
    fun AppServices2.buildChecks(): ArrayList<HealthRow> {
        // The context is read once into a local, and every system-service lookup below uses that
        // local.
        val context = context
        val out = ArrayList<HealthRow>()
        // The device snapshot supplies the API level, RAM, screen size, font scale and densities.
        // The brand profile supplies the brand family, the aggressive flag, the user space and the
        // low-memory flag.
        val device = cache.value
        val oem = lock.value
        val api = device.sdkInt
        val ramMb = device.totalRamMb
        val screenHDp = device.screenHeightDp
        val screenWDp = device.screenWidthDp

        // 1. Android version (API 26 is the minimum).
        out += when {
            // API levels below 26 give FAIL, levels from 26 to 37 give OK and levels above 37 give
            // WARN. For example, API 34 gives an OK row whose detail is "API level 34".
            api < 26 -> HealthRow(
                CheckCategory.ANDROID,
                CheckLevel.FAIL,
                "${deviceVersionName(api)} is too old",
                "This app needs Android ${"Android 8.0".removePrefix("Android ")} or newer (API 26).",
            )

            // This is only a warning. Levels above 37 are still treated as working.
            api > 37 -> HealthRow(
                CheckCategory.ANDROID,
                CheckLevel.WARN,
                "${deviceVersionName(api)} is newer than this app was designed for",
                "It should work; please copy the diagnostics and send them if something misbehaves.",
            )

            else -> HealthRow(CheckCategory.ANDROID, CheckLevel.OK, deviceVersionName(api), "API level $api")
        }

        // 2. Phone brand; brands that stop background apps get the reliability guide.
        val aggressive = oem.isAggressiveOem
        // The aggressive flag is also used by the battery check, where it raises a restricted
        // battery from WARN to FAIL.
        val fix = if (aggressive) HealthFix("Make it reliable on this phone", ActionType.GUIDE, HealthGuide.AUTOSTART) else null
        // trim() removes the stray space when either the manufacturer or the model is empty.
        out += HealthRow(
            CheckCategory.PHONE,
            CheckLevel.INFO,
            oem.describe(),
            (device.manufacturer + " " + device.model).trim(),
            fix,
        )

        // 3. The Android user space: a copy in another space only sees apps of that space.
        val space = oem.userKind
        // Any space other than OWNER gives WARN, with a guide for working from a second space.
        if (space != SpaceOwner.OWNER) {
            out += HealthRow(
                id = CheckCategory.SPACE,
                level = CheckLevel.WARN,
                summary = "Running in: ${space.label}",
                detail = "This copy can only read apps of the same space. WhatsApp in the main space is not visible from here (and the other way round).",
                fix = HealthFix(
                    "How to handle it", ActionType.GUIDE, HealthGuide.SECOND_SPACE
                ),
            )
        } else {
            // The main space still gets a row, so the SPACE category is always listed.
            out += HealthRow(CheckCategory.SPACE, CheckLevel.OK, "Main user space")
        }

        // 4. Overlay permission, needed for the side rail.
        out += runCatching { android.provider.Settings.canDrawOverlays(context) }
            .let {
                when {
                    // If the overlay check throws, getOrDefault(false) treats the permission as
                    // missing and the row is FAIL, not UNKNOWN.
                    it.getOrDefault(false) -> HealthRow(CheckCategory.OVERLAY, CheckLevel.OK, "Allowed")
                    else -> HealthRow(
                        CheckCategory.OVERLAY,
                        CheckLevel.FAIL,
                        "Not allowed",
                        "Without it the side rail cannot appear over other apps.",
                        HealthFix("Allow it", ActionType.OPEN_OVERLAY, HealthGuide.OVERLAY),
                    )
                }
            }

        // 5. Battery optimisation.
        val ignoring = runCatching {
            // A failed cast or a failed call inside runCatching leaves the value null, and null
            // leads to the UNKNOWN branch below.
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        }.getOrNull()
        // A Boolean? has three cases: true means the app is exempt from battery optimisation,
        // false means it is restricted, and null means the state could not be read.
        out += when (ignoring) {
            true -> HealthRow(CheckCategory.BATTERY, CheckLevel.OK, "Not restricted")
            // On brands flagged as aggressive this is FAIL and the detail names the brand family.
            // On other brands it is WARN with a general message.
            false -> HealthRow(
                CheckCategory.BATTERY,
                if (aggressive) CheckLevel.FAIL else CheckLevel.WARN,
                "Battery optimisation is on for this app",
                if (aggressive) "On ${oem.family.label} this often kills the side rail after a few minutes." else "The phone may stop the side rail to save battery.",
                HealthFix("Set to no restrictions", ActionType.GUIDE, HealthGuide.BATTERY),
            )

            else -> HealthRow(
                id = CheckCategory.BATTERY,
                level = CheckLevel.UNKNOWN,
                summary = "Could not be read",
                detail = "Open the battery steps and check by hand.",
                fix = HealthFix("Show the steps", ActionType.GUIDE, HealthGuide.BATTERY),
            )
        }

        // 6. Autostart: unreadable - we can only tell the user to look at it.
        if (oem.family in setOf(
                Brand.XIAOMI,
                Brand.VIVO,
                Brand.OPPO,
                Brand.REALME,
                Brand.ONEPLUS,
                Brand.HUAWEI,
                Brand.HONOR,
                Brand.TRANSSION,
                Brand.ASUS,
            )
        ) {
            // This row is added only for the brand families in the set above. Phones of other
            // brands get no autostart row. The level is always UNKNOWN because the switch itself
            // cannot be read.
            out += HealthRow(
                CheckCategory.AUTOSTART,
                CheckLevel.UNKNOWN,
                "Android does not let an app read this switch",
                "Please open the steps once and make sure it is ON.",
                HealthFix("Show the steps", ActionType.GUIDE, HealthGuide.AUTOSTART),
            )
        }

        // 7. Notifications: the running notification keeps the side rail alive.
        val notificationHealth = context.getSystemService(NotificationManager::class.java)
            ?.let { manager ->
                NotificationHealth(
                    appAllowed = runCatching { manager.areNotificationsEnabled() }.getOrNull(),
                    blockedChannels = runCatching {
                        // A channel whose importance is IMPORTANCE_NONE counts as blocked. If
                        // reading the channels throws, the list is empty, so the channel warning
                        // does not appear.
                        manager.notificationChannels
                            .filter { it.importance == NotificationManager.IMPORTANCE_NONE }
                            .map { it.name.toString() }
                    }.getOrDefault(emptyList()),
                )
            }
            ?: NotificationHealth(appAllowed = null, blockedChannels = emptyList())
        // If the NotificationManager lookup gives null, both values fall back to unknown:
        // appAllowed is null and the list of blocked channels is empty.
        val blocked = notificationHealth.blockedChannels
        // The order of the cases matters. Notifications turned off for the whole app win over
        // blocked channels. Blocked channels still produce a WARN even when appAllowed could not
        // be read.
        out += when {
            // From API 33 on, notifications are a runtime permission that the app can request.
            // Below 33 the user is sent to the guide instead.
            notificationHealth.appAllowed == false -> HealthRow(
                id = CheckCategory.NOTIFICATIONS,
                level = CheckLevel.FAIL,
                summary = "Blocked",
                detail = "The \"Quick Capture is running\" notification keeps the side rail alive; blocked notifications can make the phone stop it.",
                fix = HealthFix(
                    label = "Allow notifications",
                    kind = if (api >= 33) ActionType.REQUEST_NOTIFICATIONS else ActionType.GUIDE,
                    guide = HealthGuide.NOTIFICATIONS,
                ),
            )

            // joinToString() with no arguments separates the channel names with ", ".
            blocked.isNotEmpty() -> HealthRow(
                id = CheckCategory.NOTIFICATIONS,
                level = CheckLevel.WARN,
                summary = "Some channels are off: " + blocked.joinToString(),
                fix = HealthFix("Open notification settings", ActionType.GUIDE, HealthGuide.NOTIFICATIONS),
            )

            // This case is reached only when no channel is blocked and the app-level flag could
            // not be read.
            notificationHealth.appAllowed == null -> HealthRow(
                id = CheckCategory.NOTIFICATIONS,
                level = CheckLevel.UNKNOWN,
                summary = "Could not be read",
            )

            else -> HealthRow(CheckCategory.NOTIFICATIONS, CheckLevel.OK, "Allowed")
        }

        // 8. Digital assistant role, used by "+" to read the screen.
        val assist = runCatching {
            // Each setup state is mapped to the AssistStatus used by the rows below. Any exception
            // becomes UNKNOWN.
            when (AssistSetup.status(context).state) {
                AssistSetupState.READY -> AssistStatus.READY
                AssistSetupState.TEXT_OFF -> AssistStatus.PICTURE_ONLY
                AssistSetupState.NOT_RUNNING -> AssistStatus.NOT_RUNNING
                AssistSetupState.ALL_OFF -> AssistStatus.ALL_OFF
                AssistSetupState.NOT_DEFAULT -> AssistStatus.NOT_DEFAULT
            }
        }.getOrDefault(AssistStatus.UNKNOWN)
        // Each AssistStatus gets its own row. Only READY gives OK, and only ALL_OFF gives FAIL.
        out += when (assist) {
            AssistStatus.NOT_DEFAULT -> HealthRow(
                CheckCategory.ASSISTANT,
                CheckLevel.WARN,
                "Not chosen yet",
                "Without it + uses screen sharing (asks every time on Android 14+).",
                HealthFix("Choose it", ActionType.OPEN_ASSISTANT_SETUP, HealthGuide.ASSISTANT),
            )

            // The fix here is a test action and has no guide attached.
            AssistStatus.NOT_RUNNING -> HealthRow(
                CheckCategory.ASSISTANT,
                CheckLevel.WARN,
                "Starting the assistant",
                "Wait a few seconds, or choose another assistant and then Quick Capture again.",
                HealthFix("Test it", ActionType.TEST_ASSISTANT, null),
            )

            // READY is the only assistant state without a fix button.
            AssistStatus.READY -> HealthRow(
                CheckCategory.ASSISTANT,
                CheckLevel.OK,
                "Set and ready",
                "+ reads the exact text of the screen.",
            )

            // This row has no detail and goes straight to the assistant settings.
            AssistStatus.ALL_OFF -> HealthRow(
                CheckCategory.ASSISTANT,
                CheckLevel.FAIL,
                "Android blocks screen reading for assistants",
                fix = HealthFix("Open assistant settings", ActionType.OPEN_ASSISTANT_SETUP, HealthGuide.ASSISTANT),
            )

            // PICTURE_ONLY still works, but it reads the screenshot instead of the screen text, so
            // it is a WARN rather than OK.
            AssistStatus.PICTURE_ONLY -> HealthRow(
                CheckCategory.ASSISTANT,
                CheckLevel.WARN,
                "Ready, picture only",
                "Android's \"Use text from screen\" is off: + reads the screenshot with OCR.",
                HealthFix("Open assistant settings", ActionType.OPEN_ASSISTANT_SETUP, HealthGuide.ASSISTANT),
            )

            // This covers any exception from AssistSetup.status.
            AssistStatus.UNKNOWN -> HealthRow(CheckCategory.ASSISTANT, CheckLevel.UNKNOWN, "Could not be read")
        }

        // 9. Screen capture availability.
        out += if (context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) != null) HealthRow(
            CheckCategory.SCREEN_CAPTURE,
            CheckLevel.OK,
            "Available",
            "Android asks for permission when it is used.",
        ) else HealthRow(
            CheckCategory.SCREEN_CAPTURE,
            CheckLevel.WARN,
            "Not available on this phone",
            "Capture then depends on the digital assistant or on Share.",
        )

        // 10. WebView: the Odoo Web login page needs a modern engine.
        val (packageName, versionName, major) = AppServices.getWebViewInfo()
        // The checks run from most severe to least. No package gives FAIL and an unknown major
        // version gives WARN. Major versions below 70 give FAIL, 70 to 89 give WARN, and 90 or
        // above give OK. For example, major 85 gives "… is old" as WARN.
        out += when {
            packageName == null -> HealthRow(
                CheckCategory.WEBVIEW,
                CheckLevel.FAIL,
                "No web view installed",
                "Odoo's login page cannot open. Install or enable \"Android System WebView\" / Chrome in the Play Store, or use an API key.",
            )

            // The package name is known here but the version is not, so the row has a summary but
            // no detail.
            major == null -> HealthRow(CheckCategory.WEBVIEW, CheckLevel.WARN, "$packageName: version unknown")
            major < 70 -> HealthRow(
                CheckCategory.WEBVIEW,
                CheckLevel.FAIL,
                "$packageName $versionName is very old",
                "Odoo's login page may not work. Update \"Android System WebView\" in the Play Store, or log in with an API key.",
            )

            major < 90 -> HealthRow(
                CheckCategory.WEBVIEW,
                CheckLevel.WARN,
                "$packageName $versionName is old",
                "Update \"Android System WebView\" if the login page looks broken.",
            )

            else -> HealthRow(CheckCategory.WEBVIEW, CheckLevel.OK, "$packageName $versionName")
        }

        // 11. WhatsApp folders, checked separately for WhatsApp and WhatsApp Business.
        val folderHealth = runCatching {
            // init must run before store.entries is read. If anything in this block throws, the
            // whole result is an empty list, and that empty list leads to the "not found" row
            // below.
            AttachVault.init(context)
            // Each of the two apps takes the first stored grant whose kind matches its
            // MediaSource; any further grants of the same kind are ignored.
            val grants = AttachVault.store.entries
            listOf(
                Triple("WhatsApp", "com.whatsapp", MediaSource.WHATSAPP),
                Triple("WhatsApp Business", "com.whatsapp.w4b", MediaSource.WHATSAPP_BUSINESS),
            ).map { (label, appPackage, source) ->
                val grant = grants.firstOrNull { it.kind == source }
                // reachable is null when there is no grant. Otherwise it is true or false
                // depending on the listing probe.
                FolderHealth(
                    label,
                    installed = try {
                        // The result of getPackageInfo is not used. Only whether it throws
                        // NameNotFoundException decides installed.
                        context.packageManager.getPackageInfo(appPackage, 0)
                        true
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    },
                    granted = grant != null,
                    reachable = grant?.let {
                        runCatching {
                            // The stored tree URI is turned into the document URI of the tree's
                            // root. A successful listing of its children counts as reachable, and
                            // any exception counts as unreachable.
                            AttachVault.shareLazy.value.listChildren(
                                DocumentsContract.buildDocumentUriUsingTree(Uri.parse(it.uri), DocumentsContract.getTreeDocumentId(Uri.parse(it.uri))).toString(),
                            )
                            true
                        }.getOrDefault(false)
                    },
                )
            }
        }.getOrDefault(emptyList())
        // Only installed apps are judged. An app that is not installed does not need a folder.
        val installedFolders = ArrayList(folderHealth.filter { it.installed })
        out += when {
            folderHealth.isEmpty() || installedFolders.isEmpty() -> HealthRow(
                CheckCategory.WHATSAPP_FILES,
                CheckLevel.INFO,
                "WhatsApp not found in this space",
                "Files from WhatsApp can still be shared into Quick Capture with Share.",
            )

            // For a granted folder, reachable is never null, so this case needs every installed
            // app to have a folder that was granted and could be listed.
            installedFolders.all { it.granted && it.reachable != false } -> HealthRow(
                CheckCategory.WHATSAPP_FILES,
                CheckLevel.OK,
                installedFolders.joinToString { "${it.appLabel} folder granted" },
            )

            // A grant that can no longer be listed takes priority over a folder that was never
            // chosen.
            installedFolders.any { it.granted && it.reachable == false } -> HealthRow(
                CheckCategory.WHATSAPP_FILES,
                CheckLevel.WARN,
                "A granted folder cannot be read any more",
                "Grant it again from the pop-up: WhatsApp files.",
                HealthFix("Choose the folder", ActionType.PICK_WHATSAPP_FOLDER, null),
            )

            else -> HealthRow(
                id = CheckCategory.WHATSAPP_FILES,
                level = CheckLevel.INFO,
                summary = installedFolders.filter { !it.granted }
                    .joinToString { it.appLabel } + ": folder not chosen yet",
                detail = "Optional: lets you attach the customer's PDFs and photos in one tap.",
                fix = HealthFix("Choose the folder", ActionType.PICK_WHATSAPP_FOLDER, null),
            )
        }

        // 12. Odoo server: reachability, version support and the read profile in use.
        val odoo = buildHealthReport()
        // Connection problems are checked before version support. A reachable value of null does
        // not match the reachable == false case and falls through to the version cases.
        out += when {
            !odoo.configured -> HealthRow(
                CheckCategory.ODOO, CheckLevel.FAIL, "Not connected", fix = HealthFix("Connect Odoo", ActionType.OPEN_CONNECT, null)
            )

            odoo.sessionExpired -> HealthRow(
                CheckCategory.ODOO,
                CheckLevel.FAIL,
                "Your login has expired",
                fix = HealthFix("Log in again", ActionType.OPEN_CONNECT, null)
            )

            // listOfNotNull drops the error part when errorCode is blank. For example, errorCode
            // "503" gives "Error 503. Check the internet connection and the address.", while a
            // blank code gives only the second sentence.
            odoo.reachable == false -> HealthRow(
                id = CheckCategory.ODOO,
                level = CheckLevel.FAIL,
                summary = "Cannot reach the server",
                detail = listOfNotNull(
                    odoo.errorCode.takeIf { it.isNotBlank() }?.let { "Error $it. " },
                    "Check the internet connection and the address.",
                ).joinToString(""),
                fix = HealthFix("Open connection", ActionType.OPEN_CONNECT, null),
            )

            // This is the only support state that gives FAIL. Its detail says that saving is off
            // for this server.
            odoo.support == OdooVersionState.UNSUPPORTED_OLD -> HealthRow(
                CheckCategory.ODOO,
                CheckLevel.FAIL,
                "Odoo ${odoo.versionText} is older than the oldest supported version (14)",
                "Saving is switched off for this server.",
            )

            odoo.support == OdooVersionState.VERSION_UNKNOWN -> HealthRow(
                id = CheckCategory.ODOO,
                level = CheckLevel.WARN,
                summary = "Connected, but the server did not tell its version",
                detail = "The newest known behaviour is assumed. Report if a form looks wrong.",
            )

            // The edition is added only when it is not blank, through prefixWithSpace.
            odoo.support == OdooVersionState.UNVERIFIED_NEWER -> HealthRow(
                id = CheckCategory.ODOO,
                level = CheckLevel.WARN,
                summary = "Odoo " + odoo.versionText + odoo.edition.prefixWithSpace() + " is newer than any version tested",
                detail = "It is used with the newest known behaviour (profile ${odoo.profileId}).",
            )

            // This is OK, but the detail adds that this version has not yet been seen live by the
            // testers.
            odoo.support == OdooVersionState.ADAPTED_DESIGNED -> HealthRow(
                id = CheckCategory.ODOO,
                level = CheckLevel.OK,
                summary = "Odoo ${odoo.versionText}${odoo.edition.prefixWithSpace()}",
                detail = "Supported (profile ${odoo.profileId}); this version was prepared from Odoo's source, not yet seen live by the testers.",
            )

            else -> HealthRow(
                CheckCategory.ODOO,
                CheckLevel.OK,
                "Odoo ${odoo.versionText}${odoo.edition.prefixWithSpace()}",
                "Supported (profile ${odoo.profileId})",
            )
        }

        // The companies row has no number of its own. It is added only when collectDiagnostics
        // returns a non-null value whose connected flag is set, and it comes right after the Odoo
        // row.
        AppServices.collectDiagnostics()?.takeIf { it.connected }?.let { out += buildCompaniesCheck(it) }

        // 13. Clock: difference between the phone time and the server time.
        val serverTime = store.value?.serverTimeMs
        // The skew is in whole seconds and is positive when the phone's clock is ahead of the
        // server time. With no stored server time, no clock row is added.
        val skew = serverTime?.let { (System.currentTimeMillis() - it) / 1000 }
        skew?.let {
            out += when {
                // The limit is 300 seconds. A skew of 301 seconds shows "5 min off" as WARN, while
                // 299 seconds gives OK with "4 min".
                abs(it) > 300 -> HealthRow(
                    id = CheckCategory.CLOCK,
                    level = CheckLevel.WARN,
                    summary = "Phone clock is ${formatOffset(it)} off",
                    detail = "Meeting and due-date times may be wrong, and secure connections can fail. Turn on automatic date and time.",
                )

                else -> HealthRow(CheckCategory.CLOCK, CheckLevel.OK, "Phone clock matches the server (${formatOffset(it)})")
            }
        }

        // 14. Call pop-up: opt-in, and it needs the phone permissions.
        val calling = getPermissionStatus()
        // If the feature is switched off, the row is INFO whatever the permission state, so a
        // missing permission is only reported when the feature is on.
        out += when {
            !calling.enabled -> HealthRow(
                CheckCategory.CALLS, CheckLevel.INFO, "Switched off in Settings"
            )

            !calling.granted -> HealthRow(
                CheckCategory.CALLS,
                CheckLevel.WARN,
                "Phone permission missing",
                "Call pop-ups need Android's phone-state and call-log permission.",
                HealthFix("Allow", ActionType.REQUEST_CALLS, null),
            )

            else -> HealthRow(CheckCategory.CALLS, CheckLevel.OK, "On, permission granted")
        }

        // 15. Access to the chosen calendar.
        val calendar = runCatching {
            // If no calendar id has been stored, -1 is passed on.
            val id = Prefs.sp.getLong("calendarId", -1L)
            CalendarAccessChecker.loadState(
                context,
                true,
                calendarId = id,
            ).let { state ->
                val access = CalendarResolver.evaluateAccess(state)
                CalendarHealth(
                    access.status,
                    access.headline,
                    access.detail,
                )
            }
        }.getOrNull()
        // If loading or evaluating the calendar state throws, calendar is null and no calendar row
        // is added.
        calendar?.let {
            out += HealthRow(
                id = CheckCategory.CALENDAR,
                level = when (it.status) {
                    // OK maps to OK. The five statuses listed next map to WARN, and every other
                    // status maps to FAIL. Every status except OK gets a fix that opens the
                    // calendar check.
                    CalendarStatus.OK -> CheckLevel.OK
                    CalendarStatus.CALENDAR_MISSING,
                    CalendarStatus.ACCOUNT_ENABLING,
                    CalendarStatus.DISCOVERY_FAILED,
                    CalendarStatus.NO_WRITABLE_CALENDAR,
                    CalendarStatus.LOCKED_CALENDAR,
                    -> CheckLevel.WARN

                    else -> CheckLevel.FAIL
                },
                summary = it.headline,
                detail = it.detail,
                fix = if (it.status == CalendarStatus.OK) null else HealthFix(
                    "Open the Calendar check", ActionType.OPEN_CALENDAR_CHECK, null
                ),
            )
        }

        // 16. Text size and screen density.
        val fontScale = device.fontScale
        // densityDpi reflects the display size the user chose, and defaultDensityDpi is the system
        // default. Comparing the two shows whether the display has been zoomed.
        val densityDpi = device.densityDpi
        val systemDensity = device.defaultDensityDpi
        // The row is WARN when the font scale is 1.3 or more, or when the density is at least 1.3
        // times the default. For example, 560 against a default of 420 is above 546, so it warns.
        // A default of 0 skips the density part of the test.
        out.addCheck(
            if (fontScale >= 1.3f || (systemDensity > 0 && densityDpi >= systemDensity * 1.3)) HealthRow(
                id = CheckCategory.DISPLAY,
                level = CheckLevel.WARN,
                summary = "Large text or display size",
                detail = "Font ${"%.2f".format(fontScale)}x, screen ${screenWDp}x${screenHDp} dp. Forms need more scrolling; everything still works.",
            ) else HealthRow(
                id = CheckCategory.DISPLAY,
                level = CheckLevel.OK,
                summary = "Font ${"%.2f".format(fontScale)}x, screen ${screenWDp}x${screenHDp} dp",
            )
        )

        // 17. Memory.
        out.addCheck(
            if (oem.lowMemory) HealthRow(
                id = CheckCategory.MEMORY,
                level = CheckLevel.INFO,
                summary = "Low-memory phone" + (if (ramMb > 0) " ($ramMb MB)" else ""),
                detail = "Screenshots are scaled down and text recognition runs one language at a time.",
            ) else HealthRow(
                id = CheckCategory.MEMORY,
                level = CheckLevel.OK,
                summary = ramMb.takeIf { it > 0 }?.let { "$it MB" } ?: "Normal",
            )
        )

        // 18. Google Play services: only the optional Google Tasks sign-in needs them.
        out.addCheck(
            if (hasPlayServices()) HealthRow(
                id = CheckCategory.GOOGLE,
                level = CheckLevel.OK,
                summary = "Google Play services found",
            ) else HealthRow(
                id = CheckCategory.GOOGLE,
                level = CheckLevel.INFO,
                summary = "No Google Play services",
                detail = "Only the optional Google Tasks sign-in needs them. Everything else works.",
            )
        )

        // 19. The installed app version.
        out += HealthRow(
            CheckCategory.APP,
            CheckLevel.INFO,
            "Version ${getAppVersion()} (withCalls/release)"
        )

        // The caller receives the same ArrayList that was filled above.
        return out
    }

    /**
     * This appends the row in the same way as the += used elsewhere in this file.
     */
    fun ArrayList<HealthRow>.addCheck(row: HealthRow) {
        add(row)
    }
}
