/*
 * Builds a step-by-step setup guide for Google Tasks by wiping and rebuilding the whole page body
 * on every refresh. Each rebuild reads the signing fingerprints and any stored failure, picks one
 * status banner, and shows the app's values to copy. It then lists six steps, warning-tinting the
 * step that the failure points to, and ends with the fallback and revoke groups. onShow acts only
 * when pendingRefresh is set, and runConnectionTest flips testing and rebuilds before it launches
 * background work. The mutable fields testing, banner and pendingRefresh are the state that
 * onShow, refresh and runConnectionTest share.
 */
package app.ui

import app.util.DesignSettings
import android.content.ClipData
import android.content.ClipboardManager
import android.view.ViewGroup
import app.form.PrefStore
import app.tasks2.FailureInfo
import app.tasks2.FailureKind
import app.tasks2.GoogleTasksHelper
import app.tasks2.LabelPair
import app.tasks2.SetupStep
import app.tasks2.TextPair
import app.ui3.AccentColor
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.StateFlag
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.ToneLayout
import app.util.ButtonFactory
import com.synoria.capture.R
import kotlinx.coroutines.launch
import app.media.UiHelpers

/**
 * Step-by-step guide for registering the app in the user's own Google Cloud project, with the
 * app's own values ready to copy, a link for each step and the connection test as a button.
 */
class GoogleTasksSetupScreen : DetailPage() {

    /**
     * Set true by runConnectionTest. While it is true, further calls to runConnectionTest return
     * at once and the step 6 button is built with the label "Testing…".
     */
    var testing: Boolean = false
    /**
     * When non-null, this tone and text replace the status banner that refresh would otherwise
     * derive from the stored preferences. onShow and runConnectionTest reset it to null before
     * rebuilding.
     */
    var banner: Pair<Tone, CharSequence>? = null

    override fun getTitle(): String = "Set up Google Tasks"

    override fun onShow() {
        super.onShow()
        // The flag is cleared before any work, so each request to refresh is handled by exactly
        // one onShow.
        if (pendingRefresh) {
            pendingRefresh = false
            // Reads the "wpg_google" preference file in private mode (0), which is separate from
            // the PrefStore that refresh reads.
            val p = context.applicationContext.getSharedPreferences("wpg_google", 0)
            if (p.getBoolean("connected", false)) {
                val failKind = p.getString("fail_kind", null)
                // A failure counts only when "fail_kind" is stored. Any missing text field becomes
                // "", so FailureInfo always gets non-null strings.
                val info = if (failKind == null) null else {
                    val head = p.getString("fail_head", "") ?: ""
                    val next = p.getString("fail_next", "") ?: ""
                    val explain = p.getString("fail_explain", "") ?: ""
                    val tech = p.getString("fail_tech", "") ?: ""
                    p.getLong("fail_at", 0L)
                    FailureInfo(failKind, head, next, explain, tech)
                }
                // Connected with no stored failure: check the connection right away.
                if (info == null) {
                    // The early return skips the banner reset and refresh below, because
                    // runConnectionTest already clears the banner and rebuilds the page.
                    runConnectionTest()
                    return
                }
            }
            // Drops any leftover banner so that the rebuild shows the status derived from the
            // stored preferences.
            banner = null
            refresh()
        }
    }

    override fun refresh() {
        // Everything below is rebuilt from scratch, so any change of state must call refresh again
        // to become visible.
        body.removeAllViews()
        val setup = PrefStore(context, 1)
        // Either fingerprint may be null. A null SHA-1 is replaced by the documented value, and a
        // null SHA-256 leaves out its row.
        val sha1 = GoogleTasksHelper.signingFingerprint(context, "SHA-1")
        val sha256 = GoogleTasksHelper.signingFingerprint(context, "SHA-256")
        addSubhead("Google lets an app use your Google Tasks only after the app is registered once " +
            "in your own free Google Cloud project. It takes about 5 minutes and you do it " +
            "on this phone or on a computer. Until then nothing is lost: a task you " +
            "capture goes to Odoo as a To-Do.")

        val prefs = setup.prefs
        val failKind = prefs.getString("fail_kind", null)
        val info = if (failKind == null) null else {
            val head = prefs.getString("fail_head", "") ?: ""
            val next = prefs.getString("fail_next", "") ?: ""
            val explain = prefs.getString("fail_explain", "") ?: ""
            val tech = prefs.getString("fail_tech", "") ?: ""
            prefs.getLong("fail_at", 0L)
            FailureInfo(failKind, head, next, explain, tech)
        }
        // Banner priority: an explicit banner always wins. Otherwise "connected" with no failure
        // shows Success, and any stored failure shows Warning even when not connected. Everything
        // else shows Info. Example: explain "A", next "" and tech "T" give the text "A\n\nDetails:
        // T".
        banner?.let { (tone, text) ->
            body.addView(ToneBanner(context, tone, text),
                ThemedViews.createLayoutParams())
        } ?: when {
            prefs.getBoolean("connected", false) && info == null ->
                body.addView(ToneBanner(context, Tone.Success, "Connected",
                    "Press Test connection to check it again."),
                    ThemedViews.createLayoutParams())
            info != null -> body.addView(ToneBanner(context, Tone.Warning, info.head,
                listOf(info.explain, info.next).filter { !it.isNullOrBlank() }
                    .joinToString("\n\n") +
                    if (info.tech.isNullOrBlank()) "" else "\n\nDetails: " + info.tech),
                ThemedViews.createLayoutParams())
            else -> body.addView(ToneBanner(context, Tone.Info, "Not connected yet",
                "Follow the 6 steps, then press Connect Google."),
                ThemedViews.createLayoutParams())
        }

        // Step number the stored failure points to; 0 when there is none.
        val failingStep = info?.kind?.let {
            // valueOf throws for a name that is not a FailureKind constant. That case falls back
            // to 0, and because steps are numbered from 1, no step is highlighted.
            try {
                FailureKind.valueOf(it).step
            } catch (e: Throwable) {
                0
            }
        } ?: 0
        addSpacer(16)
        RowGroupView(context, "This app's values (copy them into Google's page)",
            "Package name and fingerprint must match exactly. The fingerprint is read from the app installed on this phone.").also { group ->
            group.addRow(makeCopyRow("Package name", "com.synoria.capture"))
            // If the installed app's SHA-1 cannot be read, the row shows the documented
            // fingerprint instead.
            group.addRow(makeCopyRow("SHA-1 fingerprint", sha1 ?: "D0:C3:6A:5E:72:AC:20:E7:E9:78:1A:8C:C9:B1:73:57:47:13:F0:5D"))
            if (sha256 != null) {
                group.addRow(makeCopyRow("SHA-256 fingerprint", sha256))
            }
            group.addRow(makeCopyRow("Tasks permission (scope)", "https://www.googleapis.com/auth/tasks"))
        }.let { body.addView(it, ThemedViews.createLayoutParams()) }
        // Shown only when a SHA-1 was actually read and it differs from the documented one,
        // compared without regard to case. A null SHA-1 shows no notice.
        if (sha1 != null && !sha1.equals("D0:C3:6A:5E:72:AC:20:E7:E9:78:1A:8C:C9:B1:73:57:47:13:F0:5D", ignoreCase = true)) {
            addSpacer(8)
            body.addView(ToneBanner(context, Tone.Info, "This build has its own signature",
                "Its SHA-1 differs from the one in the documentation. Register THIS value in step 4 (it is the one Google compares)."),
                ThemedViews.createLayoutParams())
        }

        addSpacer(20)
        body.addView(TextStyles.createStyledText(context, "Steps", TextStyle2.SubheadStrong,
            DesignSettings.palette().secondaryText).apply {
            // Start padding is 16 dp and bottom padding is 8 dp, converted to pixels and truncated
            // to Int.
            setPaddingRelative(UiHelpers.dpToPx(context, 1, 16f).toInt(), 0, 0,
                UiHelpers.dpToPx(context, 1, 8f).toInt())
        }, ThemedViews.createLayoutParams())
        // Unlike the copy row above, this also replaces a blank fingerprint. A blank read
        // therefore shows blank in the row, while step 4 copies the documented value.
        val sha1Value = sha1?.takeIf { it.isNotBlank() } ?: "D0:C3:6A:5E:72:AC:20:E7:E9:78:1A:8C:C9:B1:73:57:47:13:F0:5D"
        // The numbers here are compared with FailureKind.step for highlighting and with 6 for the
        // connect buttons, so renumbering must keep both in step.
        val steps = listOf(
            SetupStep(1, "Create a Google Cloud project",
                "Sign in with the SAME Google account whose Tasks you want to use. Create a project " +
                        "called \"Odoo Quick Capture\" and make sure it is selected (top bar). It is free; " +
                        "no card is needed.",
                listOf(LabelPair("Open: create project", "https://console.cloud.google.com/projectcreate")),
                listOf(TextPair("Copy project name", "Odoo Quick Capture"))),
            SetupStep(2, "Set up the consent screen",
                "Open Google Auth Platform > Get started. App name: Odoo Quick Capture. Support e-mail: " +
                        "your Gmail. Audience: External. Contact e-mail: your Gmail. Agree > Create.",
                listOf(LabelPair("Open: Google Auth Platform", "https://console.cloud.google.com/auth/overview")),
                listOf(TextPair("Copy app name", "Odoo Quick Capture"))),
            SetupStep(3, "Turn on the Google Tasks API",
                "Open the page below and press Enable. Wait a minute afterwards.",
                listOf(LabelPair("Open: Google Tasks API",
                    "https://console.cloud.google.com/apis/library/tasks.googleapis.com")),
                emptyList()),
            SetupStep(4, "Register this app (the important step)",
                "Clients > Create client. Application type: Android. Name: Odoo Quick Capture Android. " +
                        "Paste the package name and the SHA-1 fingerprint below exactly, then Create. You do " +
                        "NOT need to copy the client ID anywhere: Google recognises the app by package name " +
                        "+ fingerprint.",
                listOf(LabelPair("Open: create client", "https://console.cloud.google.com/auth/clients/create")),
                listOf(TextPair("Copy package name", "com.synoria.capture"),
                    TextPair("Copy SHA-1 fingerprint", sha1Value),
                    TextPair("Copy client name", "Odoo Quick Capture Android"))),
            SetupStep(5, "Allow the Tasks permission and add yourself",
                "Data access > Add or remove scopes > paste the Tasks permission below (or tick " +
                        "\"Google Tasks API ... manage your tasks\") > Update > Save. Then Audience > Test " +
                        "users > Add users > type your own Gmail address > Save.",
                listOf(LabelPair("Open: Data access", "https://console.cloud.google.com/auth/scopes"),
                    LabelPair("Open: Audience (test users)", "https://console.cloud.google.com/auth/audience")),
                listOf(TextPair("Copy Tasks permission", "https://www.googleapis.com/auth/tasks"))),
            SetupStep(6, "Connect and test",
                "Come back here, tap Connect Google, choose your account and press Allow. If Google " +
                        "says \"Google hasn't verified this app\", tap Advanced > Go to Odoo Quick Capture " +
                        "(this is your own app). Then press Test connection: it only reads the names of " +
                        "your task lists.",
                emptyList(), emptyList())
        )
        steps.forEach { s ->
            val stepFailed = s.number == failingStep
            // Only the step whose number equals failingStep gets a Warning tone. Every other step
            // gets a null tone.
            ToneLayout(context, if (stepFailed) Tone.Warning else null).apply {
                addView(
                    TextStyles.createStyledText(context, "" + s.number + ".  " + s.title,
                        TextStyle2.Headline, DesignSettings.palette().primaryText),
                    ThemedViews.createLayoutParams())
                addView(TextStyles.createStyledText(context, s.body, TextStyle2.Subhead,
                    DesignSettings.palette().secondaryText), ThemedViews.createLayoutParams().apply {
                    topMargin = UiHelpers.dpToPx(context, 1, 6f).toInt()
                })
                // Each (label, url) pair becomes a link button that opens the address through the
                // host.
                s.links.forEach { (label, url) ->
                    addView(ButtonFactory.secondaryLabelButton(context, label, R.drawable.ic_link) {
                        host.openUrl(url)
                    }, ThemedViews.createLayoutParams().apply {
                        topMargin = UiHelpers.dpToPx(context, 1, 10f).toInt()
                    })
                }
                // Each copy pair becomes a compact button, sized to its content with 2 dp above
                // it, that puts the value on the clipboard under its label.
                s.copies.forEach { (label, value) ->
                    addView(ButtonFactory.textButton(context, label, R.drawable.ic_copy) {
                        copyToClipboard(label, value)
                    }, ThemedViews.createLayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                ).apply {
                            topMargin = UiHelpers.dpToPx(context, 1, 2f).toInt()
                        })
                }
                // Only step 6 carries the Connect Google and Test connection buttons.
                if (s.number == 6) {
                    addView(ButtonFactory.primaryLabelButton(context, "Connect Google", null) {
                        // When connect returns false, the host title points the user back to step
                        // 4.
                        if (!GoogleTasksHelper.connect(context)) {
                            host.setTitle("Not set up yet (see step 4)")
                        }
                    }, ThemedViews.createLayoutParams().apply {
                        topMargin = UiHelpers.dpToPx(context, 1, 12f).toInt()
                    })
                    // The label is fixed when the button is built. Because runConnectionTest sets
                    // testing before calling refresh, the rebuilt button shows "Testing…".
                    addView(ButtonFactory.secondaryLabelButton(context, if (testing) "Testing…" else "Test connection", R.drawable.ic_play) {
                        runConnectionTest()
                    }, ThemedViews.createLayoutParams().apply {
                        topMargin = UiHelpers.dpToPx(context, 1, 8f).toInt()
                    })
                }
            }.let {
                // Each step card gets 12 dp of space below it.
                body.addView(it, ThemedViews.createLayoutParams().apply {
                    bottomMargin = UiHelpers.dpToPx(context, 1, 12f).toInt()
                })
            }
        }

        addSpacer(8)
        // Explains the route taken when setup is skipped; it is informational only.
        val fallback = RowGroupView(context, "If you do not want to set this up",
            "Google has no public \"add a task\" button for other apps: the Google Tasks app has no " +
            "intent to create a task, and Calendar's \"new event\" screen creates events, not " +
            "tasks. So without the one-time setup the task goes to Odoo as a To-Do activity " +
            "(always works, shows in Odoo's activities and on the Plan screen), and the " +
            "Calendar switch can add a reminder event if you want it on your phone.")
        fallback.addRow(SettingsRow(context, "Tasks go to Odoo as To-Dos",
            "The \"Also add to Google Tasks\" switch then offers \"Add as Odoo to-do instead\". " +
            "Saving is never blocked.",
            icon = R.drawable.ic_check, tint = AccentColor.Green))
        body.addView(fallback, ThemedViews.createLayoutParams())

        addSpacer(16)
        RowGroupView(context, null, "Revoke Google's access at any time at myaccount.google.com/permissions.").also { g ->
            g.addRow(SettingsRow(context, "Open Google permissions",
                icon = R.drawable.ic_link, tint = AccentColor.Purple, accessory = StateFlag.INACTIVE) {
                    host.openUrl(GoogleTasksHelper.CONSOLE_ACCOUNT_PERMISSIONS)
            })
            g.addRow(SettingsRow(context, "Reset the local Google Tasks list choice",
                icon = R.drawable.ic_trash, tint = AccentColor.Red, accessory = StateFlag.INACTIVE) {
                    // Clears the stored list choice through the same PrefStore preferences this
                    // page reads. The page itself is not rebuilt here.
                    GoogleTasksHelper.resetLocalState(setup.prefs)
            })
        }.let { body.addView(it, ThemedViews.createLayoutParams()) }
    }

    /**
     * onShow reads this flag and clears it; while it is false, onShow only calls super.
     */
    var pendingRefresh: Boolean = false

    /** The task list chosen on this screen; a reset of the list choice clears it (Callback2 kind 19). */
    var chosenList: String? = null

    /**
     * Tapping the row copies the value, with the row title used as the clip label.
     */
    fun makeCopyRow(name: String, value: String): SettingsRow =
        SettingsRow(context,
            title = name,
            subtitle = value,
            icon = R.drawable.ic_copy,
            tint = AccentColor.Gray,
            accessory = StateFlag.INACTIVE,
            onClick = { copyToClipboard(name, value) })

    fun copyToClipboard(label: String, value: String) {
        // Any failure to get or use the clipboard service is swallowed, and the title below is set
        // either way.
        runCatching {
            (context.getSystemService("clipboard") as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText(label, value))
        }
        host.setTitle("Copied: $label")
    }

    /**
     * Starts the connection test in the background; the screen shows it as running meanwhile.
     */
    fun runConnectionTest() {
        // Re-entry guard: a second tap while a test is running does nothing.
        if (testing) return
        testing = true
        banner = null
        // Rebuilds before launching, so the cleared banner and the "Testing…" label are visible
        // while the work runs.
        refresh()
        // Runs in the host's coroutine scope as a ScreenUpdateContinuation holding this screen,
        // with kind 3.
        host.getScope().launch(block = ScreenUpdateContinuation(this, null, 3))
    }

}
