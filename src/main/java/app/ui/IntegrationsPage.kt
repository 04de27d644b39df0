/*
 * Builds one of two settings screens, chosen by pageIndex: 0 gives the files and sharing section,
 * and any other value gives the Google section. build stores host and kit, then the chosen builder
 * makes a section whose secondary view becomes body and fills it. onShow later refills body
 * through the same render method. Each render clears body first, so running it again rebuilds the
 * rows rather than adding to them. Rows pass their click work to ActionDispatcher, TaskRunner,
 * AttachmentListener, NavigateAction and Callback2 objects, which get this page and an int code.
 */
package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.calls.ActionDispatcher
import app.tasks2.GoogleTasksHelper
import app.calls.NavAction
import app.calls.TaskRunner
import app.calls.StartupTask
import app.util.AiSettings
import app.loaders.ReloadPageListener
import app.toggles.AttachmentListener
import kotlinx.coroutines.launch
import app.media.AttachVault
import app.media.ShareMode

/**
 * Settings page: "Files from WhatsApp & sharing" when [pageIndex] is 0,
 * otherwise "Google Calendar & Tasks".
 */
class IntegrationsPage(private val pageIndex: Int) : Page() {

    /**
     * The same test as build and onShow, so the title always matches the section that is shown: 0
     * gives the files title, and any other index, negative included, gives the Google title.
     */
    override fun getTitle(): String
        = if (pageIndex == 0) {
            "Files from WhatsApp & sharing"
        } else {
            "Google Calendar & Tasks"
        }

    /**
     * Set only in build. renderGoogleSection reads host.context and host.scope, so it must not run
     * before build.
     */
    lateinit var host: Navigator
    lateinit var kit: WidgetKit
    /**
     * Holds the section's content layout. onShow checks isInitialized on it, so a show before
     * build does nothing.
     */
    lateinit var body: LinearLayout

    /**
     * host and kit are assigned before either builder runs, because the builders and render
     * methods read both.
     */
    override fun build(host: Navigator): View {
        this.host = host
        kit = WidgetKit(host.context)
        return if (pageIndex == 0) buildFiles(host) else buildGoogle(host)
    }

    // ---------- Files from WhatsApp & sharing ----------

    private fun buildFiles(host: Navigator): View {
        // Settings and vault setup comes before createSection and rendering, because
        // renderFilesSection reads AiSettings.sp, AttachVault.shareMode() and AttachVault.store.
        val context = host.context
        // Loads the shared settings once.
        if (!AiSettings.initialized) {
            // AiSettings.sp is read below with defaults, so it must be set before
            // renderFilesSection runs. The flag makes later builds reuse the same preferences
            // instead of reopening them.
            AiSettings.sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            AiSettings.initialized = true
        }
        // These two init calls run on every files build; only the preference setup above is
        // guarded by the flag.
        StartupTask.init(context)
        AttachVault.init(host.context)
        val h = kit.createSection(
            "Files from WhatsApp & sharing", NavAction(host, 8), true
        )
        // The section's secondary view must be a LinearLayout, otherwise this cast throws a
        // ClassCastException.
        body = h.secondary as LinearLayout
        renderFilesSection()
        return h.primary
    }

    /** Fills [body] with the files settings. */
    fun renderFilesSection() {
        // The render can run again from onShow, so the old rows are removed before the new ones
        // are added.
        body.removeAllViews()
        kit.addHeader(body, "Files shown in a WhatsApp chat")
        // The preference default is true, so if "autoAttachChat" was never written the switch
        // shows as on, which matches the "On by default" summary.
        body.addView(
            kit.createSwitchPreference(
                "Attach them by themselves",
                summary =
                    "On by default: tap Find Records and the files you can " +
                            "see in the chat are added to the lead (needs the WhatsApp " +
                            "folder allowed once).",
                checked = AiSettings.sp.getBoolean("autoAttachChat", true),
                onCheckedChange = AttachmentListener(28),
            )
        )

        kit.addHeader(body, "When you share a file or photo while a capture is open")
        body.addView(
            kit.createFootnote(
                text =
                    "Example: the customer's PDF while the chat is on screen. " +
                            "Texts and WhatsApp chat exports always start their own capture.",
                color = kit.colors.muted,
            )
        )
        // The mode is read once per render. Each ShareMode value becomes one radio button, and
        // only the one equal to this value starts checked. A new choice shows as checked after the
        // next render.
        val current = AttachVault.shareMode()
        body.addView(
            kit.createScrollRow(
                ShareMode.values().map { mode ->
                    kit.createRadioButton(mode.label, ActionDispatcher(mode, 22, this), mode == current)
                }
            )
        )

        kit.addHeader(body, "Voice notes")
        body.addView(
            kit.createSwitchPreference(
                "Allow audio files (voice notes)",
                "Off by default. Audio is only attached when you pick it " +
                        "yourself.",
                AttachVault.isAudioAllowed(),
                AttachmentListener(29),
            )
        )

        kit.addHeader(body, "Folders you gave access to")
        // If folders() throws, the list is taken as empty, so the page shows the "None" note
        // instead of failing to build.
        val folders = runCatching { AttachVault.store.folders() }.getOrElse { emptyList() }
        // With no folders only this note is added; the forEach below adds nothing and the "Forget
        // all" test is false.
        if (folders.isEmpty()) {
            body.addView(
                kit.createFootnote(
                    text =
                        "None. In a capture, tap \"WhatsApp files\" and " +
                                "choose the WhatsApp media folder once; Android asks you and " +
                                "you can see it here.",
                    color = kit.colors.muted,
                )
            )
        }
        // Each granted folder gets its own card with a label, a read-only note and a "Forget
        // folder" link tied to that folder.
        folders.forEach { folder ->
            val wrapper = kit.createCard(kit.colors.card)
            wrapper.addView(kit.createText(folder.label, 15f, kit.colors.text, bold = true))
            wrapper.addView(
                kit.createFootnote(
                    text =
                        "Read-only. The app looks only at file names and " +
                                "times, and reads a file only when you attach it.",
                    color = kit.colors.muted,
                )
            )
            wrapper.addView(
                kit.createLinkRow(
                    label = "Forget folder",
                    onClick = ActionDispatcher(folder, 23, this),
                )
            )
            body.addView(wrapper, kit.createLayoutParams(bottom = 8))
        }
        // The link appears only with two or more folders. With two folders there are two cards
        // plus "Forget all"; with one, only that card's own link is shown.
        if (folders.size > 1) {
            body.addView(kit.createLinkRow("Forget all", TaskRunner(10, this)))
        }
        body.addView(
            kit.createFootnote(
                text =
                    "Android keeps these grants itself. \"Sign out and " +
                            "delete all app data\" removes them too.",
                color = kit.colors.muted,
            ).apply { setPadding(0, kit.dp(12), 0, 0) }
        )
    }

    // ---------- Google Calendar & Tasks ----------

    private fun buildGoogle(host: Navigator): View {
        // Unlike buildFiles, this path does no AiSettings or AttachVault setup, because the Google
        // section reads neither.
        val h = kit.createSection(
            "Google Calendar & Tasks", NavAction(host, 16), true
        )
        body = h.secondary as LinearLayout
        renderGoogleSection()
        return h.primary
    }

    private fun renderGoogleSection() {
        body.removeAllViews()
        val ctx = host.context
        // The account is read from the application context's "wpg_google" file. A missing or null
        // value becomes "", so isBlank selects the text asking the user to choose an account.
        val prefs = ctx.applicationContext.getSharedPreferences("wpg_google", Context.MODE_PRIVATE)
        val account = prefs.getString("account_email", "") ?: ""

        kit.addHeader(body, "Google account")
        body.addView(
            kit.createFootnote(
                text =
                    if (account.isBlank()) {
                        "Choose ONE Google account. \"Also add to Google " +
                                "Calendar\" and \"Also add to Google Tasks\" both use it; nothing " +
                                "is chosen for you."
                    } else {
                        "Calendar and Tasks both use: " + account + "."
                    },
                color = kit.colors.muted,
            )
        )
        // Filled in by a coroutine on the host's scope.
        val accountBox = android.widget.LinearLayout(ctx).apply { orientation = android.widget.LinearLayout.VERTICAL }
        // The empty box is added now, so its place stays between the account note and the Calendar
        // header whenever the coroutine fills it.
        body.addView(accountBox)
        // Runs on host.scope, so the account rows load after this render returns, and stop if that
        // scope is cancelled.
        host.scope.launch(block = ReloadPageListener(ctx, accountBox, this, null, 9))

        kit.addHeader(body, "Google Calendar")
        body.addView(
            kit.createFootnote(
                text =
                    "Events and follow-ups can go to your phone's " +
                            "calendar (and from there to Google Calendar). If a calendar " +
                            "cannot be written, the Calendar app's own new-event screen opens " +
                            "with everything filled in, so you are never blocked.",
                color = kit.colors.muted,
            )
        )
        body.addView(
            kit.createPreference(
                "Calendar check",
                "Why an event can or cannot be added, which calendar is " +
                        "used, a test",
                NavigateAction(this, 0),
            )
        )
        kit.addHeader(body, "Google Tasks")
        // This reads the same "wpg_google" file as above; a missing flag counts as not connected.
        val connected =
            ctx.getSharedPreferences("wpg_google", Context.MODE_PRIVATE)
                .getBoolean("connected", false)
        body.addView(
            kit.createFootnote(
                text =
                    if (connected) {
                        "Connected. Tasks you switch on with \"Also add to " +
                                "Google Tasks\" go to your Google Tasks list."
                    } else {
                        "Not connected. Connect before adding a Google Tasks " +
                                "copy. Your Odoo save is handled separately."
                    },
                color = kit.colors.muted,
            )
        )
        body.addView(
            kit.createPreference(
                title = "Set up Google Tasks (one time, ~5 minutes)",
                summary = "Steps, copy buttons, Test connection",
                onClick = NavigateAction(this, 1),
            )
        )
        // The click only opens consent. The "Connected" text changes only when the section is
        // rendered again, for example through onShow.
        body.addView(
            kit.createButton(
                "Connect Google",
                primary = false,
                compact = false,
                onClick = { GoogleTasksHelper.openConsent(ctx) }
            ),
            kit.createLayoutParams(top = 8)
        )
        body.addView(
            kit.createLinkRow(
                "Reset list",
                Callback2(ctx, 14, this),
            ),
            kit.createLayoutParams(top = 6)
        )
    }

    /** Redraws the shown section (Callback2 kind 14 after the list reset). */
    fun refresh() = onShow()

    /**
     * Chooses the render method by the same pageIndex test as build, and skips it if build has not
     * yet set body.
     */
    override fun onShow() {
        if (pageIndex == 0) {
            if (::body.isInitialized) renderFilesSection()
        } else {
            if (::body.isInitialized) renderGoogleSection()
        }
    }
}
