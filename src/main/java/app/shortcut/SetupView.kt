package app.shortcut

import app.ui.Navigator
import app.util.ButtonFactory
import app.util.DesignSettings
import app.ui3.Accessory
import app.ui3.AccentColor
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.ThemedViews
import app.sorting.SuggestionEngine
import app.sorting.RoleCatalog
import app.sorting.buildWorkspace
import app.menu2.Chunk
import app.menu.ErrorMessages
import app.menu2.ScalarValue
import app.settings2.CaptureHub
import android.widget.LinearLayout
import com.synoria.capture.R

/**
 * Setup: choose one or more role profiles and create the shortcuts from them.
 *
 * <p>If the Odoo workspace has not been read yet, it is read once on the first show,
 * without the user having to press a button.
 *
 * <p>[buttonBar]: when given, the action buttons are rendered into that caller-owned
 * view instead of into this view itself.
 */
class SetupView(
    val host: Navigator,
    private val showAll: Boolean,
    private val onDone: (String) -> Unit,
    private val skipAction: (() -> Unit)?,
    /** Label of the primary button. */
    private val confirmLabel: String = "Use this setup",
    private val buttonBar: LinearLayout? = null,
) : LinearLayout(host.context) {

    /**
     * Insertion order is kept, so the roles reach createSetup in the order they were picked. It
     * starts with the session preset's roles.
     */
    val selectedIds = LinkedHashSet<String>()
    /**
     * While true, rebuild shows the "Reading" banner instead of the "not read yet" warning.
     */
    @JvmField var loading = false
    /**
     * Makes sure the automatic read starts only once.
     */
    private var requested = false
    // Set after the first rebuild; from then on the external bar is only refilled
    // while this view is attached to a window.
    private var attached = false

    init {
        orientation = VERTICAL
        selectedIds.addAll(CaptureHub.session.preset.roles)
        // The first pass shows the "not read yet" warning. The pass after setting loading swaps it
        // for the "Reading" banner.
        rebuild()
        val currentUser = CaptureHub.version()
        // The workspace was never read: read it once right away.
        if (currentUser == null && !requested) {
            requested = true
            loading = true
            rebuild()
            // If the preset already holds roles, a successful read finishes the setup on its own
            // and calls onDone without a button press.
            // The outcome arrives on a worker thread and is handled on this view's thread.
            CaptureHub.launch(false, null) { result -> post {
                loading = false
                if (result !is ScalarValue) {
                    if (selectedIds.isNotEmpty()) applySelection()
                    else rebuild()
                } else {
                    // After a failed read the snapshot is still unset, so the rebuilt view shows
                    // the warning banner again.
                    host.setTitle("Could not read the Odoo workspace: ${ErrorMessages.describe(result.value)}. Choose the role and start over")
                    rebuild()
                }
            } }
        }
    }

    /**
     * Builds the shortcuts from the selection. If selected entries are missing from a
     * workspace read that looks incomplete, this re-reads the workspace once first.
     */
    fun applySelection() {
        // With nothing selected this returns early and onDone is not called.
        if (selectedIds.isEmpty()) return
        val selected = selectedIds.toList()
        val sessionSel = CaptureHub.session
        val currentUser = CaptureHub.version()
        // rereading is never cleared, so each view re-reads the workspace at most once.
        if (!rereading && currentUser != null) {
            val roles = selected.mapNotNull { RoleCatalog.findRole(it) }
            // The second element holds the selected entries this workspace lacks. A re-read
            // happens only if some are missing and the read looks incomplete: no entries, or one
            // of the partial, time-budget or offline-cache notes.
            if (buildWorkspace(roles, currentUser).second.isNotEmpty() &&
                (currentUser.entries.isEmpty() ||
                    currentUser.notes.any { it == Chunk.DETAILS_PARTIAL ||
                        it == Chunk.TIME_BUDGET || it == Chunk.OFFLINE_CACHE })
            ) {
                rereading = true
                host.setTitle("Reading your Odoo apps again...")
                // The result is ignored. The second applySelection passes the guard because
                // rereading is already true.
                CaptureHub.launch(true, null) {
                    post { applySelection() }
                }
                // onDone is called only by the nested applySelection.
                return
            }
        }
        val createSetup = sessionSel.createSetup(selected, showAll)
        val workspace = createSetup.first; val skipped = createSetup.second
        // Read again because a re-read may have replaced currentUser.
        val ws = CaptureHub.version()
        val appAccess = skipped.isNotEmpty() && (ws == null || ws.entries.isEmpty() ||
            ws.notes.any { it == Chunk.DETAILS_PARTIAL ||
                    it == Chunk.TIME_BUDGET || it == Chunk.OFFLINE_CACHE })
        // Only the first three skipped entries are named. For example, 12 shortcuts with skipped
        // a, b, c, d gives "12 shortcuts ready (not in your Odoo: a, b, c)".
        val base = "${workspace.shortcuts.size} shortcuts ready" +
            if (skipped.isEmpty()) "" else " (not in your Odoo: ${skipped.take(3).joinToString()})"
        host.setTitle(base)
        // Entries are missing and the read looks incomplete: tell the user how to fix it.
        if (appAccess) host.setTitle("Odoo's list of apps looks incomplete (an API-key " +
            "login shows fewer apps). Open Settings > Workspace, refresh, then choose " +
            "the role again.")
        // This runs even when the incomplete-read message replaced the summary title.
        onDone(workspace.name)
    }

    /**
     * This initializer runs after the init block, in declaration order.
     */
    private var rereading = false

    fun rebuild() {
        // Every change rebuilds all child views from the current state.
        removeAllViews()
        val dark = DesignSettings.getThemeColorsFor(context)
        val currentUser = CaptureHub.version()
        val suggestions = if (currentUser != null) SuggestionEngine.buildSuggestions(currentUser, 12) else emptyList()

        if (loading) addView(ToneBanner(context, Tone.Info,
            "Reading your Odoo apps...",
            "This takes a few seconds. You can already choose below."),
            ThemedViews.createLayoutParams().apply { bottomMargin = DesignSettings.dpToPixels(context, 12) })

        // Without a read workspace (currentUser == null) the role selection below
        // stays usable.
        if (currentUser == null && !loading) {
            addView(ToneBanner(context, Tone.Warning,
                "Odoo apps not read yet",
                "You can still choose a role. Entries your Odoo does not have are " +
                    "left out as soon as Odoo is reachable."),
                ThemedViews.createLayoutParams().apply { bottomMargin = DesignSettings.dpToPixels(context, 12) })
        }

        // Nothing picked yet, but a suggestion exists: offer it.
        if (suggestions.isNotEmpty() && selectedIds.isEmpty()) {
            val top = suggestions.first()
            addView(ToneBanner(context, Tone.Accent, top.question, top.reason,
                "Use it") {
                // Taking the suggestion replaces the whole selection with that single role.
                selectedIds.clear()
                selectedIds.add(top.role.role)
                rebuild()
            }, ThemedViews.createLayoutParams().apply { bottomMargin = DesignSettings.dpToPixels(context, 12) })
        }

        // Role selection: one toggle row per role.
        val rolesGroup = RowGroupView(context,
            "Choose one or more",
            "Your shortcuts are made from these. You can change every shortcut "
                + "afterwards.")
        RoleCatalog.roles.forEach { role ->
            val roleSuggestion = currentUser?.let { ws -> suggestions.find { it.role.role == role.role } }
            rolesGroup.addRow(SettingsRow(context,
                title = role.label,
                subtitle = role.description +
                    (if (roleSuggestion != null) "  Suggested for you." else ""),
                icon = R.drawable.ic_person,
                tint = AccentColor.Blue,
                accessory = Accessory.ToggleState(
                    checked = selectedIds.contains(role.role)) {
                    // Each toggle rebuilds, which also refreshes the button's enabled state and
                    // the preview count.
                    if (selectedIds.contains(role.role)) selectedIds.remove(role.role)
                    else selectedIds.add(role.role)
                    rebuild()
                }))
        }
        addView(rolesGroup, ThemedViews.createLayoutParams())

        // A count preview of what will be set up; hidden when nothing is selected
        // or the workspace has not been read.
        val previewCount = if (currentUser == null || selectedIds.isEmpty()) null else
            buildWorkspace(selectedIds.mapNotNull { RoleCatalog.findRole(it) }, currentUser)
                .first.shortcuts.size
        // With previewCount null the text stays empty and the view is hidden.
        val preview = TextStyles.createStyledText(context,
            if (previewCount == null) "" else "$previewCount shortcuts will be set up for your Odoo.",
            TextStyle2.Footnote, dark.secondaryText)
        preview.setPaddingRelative(DesignSettings.dpToPixels(context, 16), DesignSettings.dpToPixels(context, 8),
            DesignSettings.dpToPixels(context, 16), 0)
        preview.visibility = if (previewCount == null) GONE else VISIBLE
        addView(preview, ThemedViews.createLayoutParams())

        val go = ButtonFactory.primaryButton(context, confirmLabel, null) { applySelection() }
        // applySelection also returns on an empty selection, so a stray click does nothing.
        go.isEnabled = selectedIds.isNotEmpty()
        go.alpha = if (selectedIds.isNotEmpty()) 1f else 0.5f

        // The skip button exists only when skipAction is given.
        val skip = skipAction?.let { action -> ButtonFactory.textButton(context, "Not now", null) { action() } }

        val bar = buttonBar
        // The caller's bar is filled on the first pass; later passes only refill it
        // while this view is attached to a window.
        val freshBar = bar != null && (!attached || isAttachedToWindow)
        // Set only after freshBar is computed, so the first pass always fills the caller's bar.
        attached = true
        if (bar != null && freshBar) {
            bar.removeAllViews()
            bar.addView(go, ThemedViews.createLayoutParams())
            skip?.let { bar.addView(it, ThemedViews.createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(context, 4) }) }
            // With an external bar the buttons are never added to this view.
            return
        }
        // A detached later pass keeps the earlier buttons. Their handlers read selectedIds at
        // click time.
        if (bar != null) return  // external bar, left as it is

        addView(go, ThemedViews.createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(context, 20) })
        skip?.let { addView(it, ThemedViews.createLayoutParams().apply { topMargin = DesignSettings.dpToPixels(context, 4) }) }
    }
}
