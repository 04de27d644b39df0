/*
 * Builds the shortcut list page: a card of the session's shortcuts with drag handles, followed by
 * rows to add a shortcut or a tool, undo the last editor change, and go back to the role set-up. A
 * ShortcutStore editor, created in build from the preset's shortcuts, holds the working order and
 * its undo history. saveShortcuts writes the editor's list to the session and redraws. Each row's
 * drag state lives in small refs shared with that row's touch listener. onShow re-syncs the editor
 * when the preset's shortcuts no longer match it.
 */
package app.shortcut

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.settings2.CaptureHub
import app.shortcut2.RecordType
import app.shortcut2.ShortcutStore
import app.ui.ActionLambda
import app.ui.BlockLayout
import app.ui.Navigator
import app.ui3.AccentColor
import app.ui3.AccessibilityActionDelegate
import app.ui3.AccessibilityDelegate
import app.ui3.BadgeView
import app.ui3.ChevronAccessory
import app.ui3.NoAccessory
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.clipToRoundedOutline
import app.ui3.createDefaultRoundedDrawable
import app.ui3.createLayoutParams
import app.ui3.createRippleDrawable
import app.ui3.getOverlayColor
import app.util.IconViewFactory
import app.util.createIconBadge
import app.util.dp
import com.synoria.capture.R
import kotlin.jvm.internal.Ref

/** The shortcut list in most-used order, reordered through a ShortcutStore editor. */
class ShortcutsPage : BaseScreen() {

    /**
     * Set in build. onShow checks isInitialized, so it leaves the editor alone until build has
     * created it.
     */
    lateinit var editor: ShortcutStore
    override fun getTitle() = "Shortcuts"

    override fun build(host: Navigator): View {
        // host and editor are assigned before super.build, so both are ready for anything the base
        // build draws.
        this.host = host
        editor = ShortcutStore(CaptureHub.session.preset.shortcuts)
        return super.build(host)
    }

    override fun render() {
        body.removeAllViews()
        val theme = createTheme()
        // The rows are drawn from the session's resolved shortcuts, not from the editor. An editor
        // change therefore only shows once saveShortcuts has stored it in the session.
        val shortcuts = CaptureHub.session.getAllShortcuts()
        val workspace = CaptureHub.session.preset

        // The number in this hint is read from the preset's bubbleCount on each redraw.
        body.addView(TextStyles.createStyledText(hostContext,
            "Drag the handle to put your most used first. The first ${workspace.bubbleCount} appear in the bubble menu, the first three are the tabs of the pop-up.",
            TextStyle2.Subhead, theme.secondaryText), createLayoutParams())
        addSpacer(16)

        if (shortcuts.isEmpty()) {
            body.addView(BlockLayout(hostContext, R.drawable.ic_plus, "No shortcuts yet",
                "Add the things you create most: a new lead, an applicant, a quotation, a call.",
                "Add a shortcut") { host.navigateTo(RecordTypeScreen()) },
                createLayoutParams())
        } else {
            // On a drop, the editor moves the row from its old index to its new one. The new
            // order is stored and the page redrawn, so positions and spoken descriptions match
            // again.
            val list = BadgeView(hostContext, ActionLambda(6, this))
            val card = LinearLayout(hostContext)
            card.orientation = LinearLayout.VERTICAL
            card.background = createDefaultRoundedDrawable(hostContext, theme.cardBackground, 8)
            clipToRoundedOutline(card)
            // Every row after the first is preceded by a one-pixel divider, inset 64dp at the
            // start. The first row gets none.
            shortcuts.forEachIndexed { index, resolved ->
                if (index > 0) list.addView(View(hostContext).also { it.setBackgroundColor(theme.divider) },
                    LinearLayout.LayoutParams(-1, 1).also { it.marginStart = hostContext.dp(64) })
                val handle = IconViewFactory.createIcon(hostContext, R.drawable.ic_list, theme.iconTint, 22).also { it.setPadding(hostContext.dp(12), hostContext.dp(12), hostContext.dp(12), hostContext.dp(12)) }
                // A fresh theme is made for each row and used for its texts, icons and ripple.
                val rowTheme = createTheme()
                val row = LinearLayout(hostContext).also { r ->
                    r.orientation = LinearLayout.HORIZONTAL
                    r.gravity = Gravity.CENTER_VERTICAL; r.minimumHeight = hostContext.dp(60)
                    r.setPaddingRelative(hostContext.dp(4), hostContext.dp(10), hostContext.dp(12), hostContext.dp(10))
                }
                row.addView(handle, LinearLayout.LayoutParams(hostContext.dp(48), hostContext.dp(48)))
                val shortcut = resolved.shortcut
                row.addView(createIconBadge(36, hostContext, shortcut.icon, shortcut.colour),
                    LinearLayout.LayoutParams(hostContext.dp(36), hostContext.dp(36)).also { it.marginEnd = hostContext.dp(12) })
                val text = LinearLayout(hostContext).also { it.orientation = LinearLayout.VERTICAL }
                text.addView(TextStyles.createStyledText(hostContext, resolved.label, TextStyle2.Headline, rowTheme.primaryText).apply {
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                val kind = shortcut.kind
                // An unavailable shortcut shows its reason, or "Not available" when the reason is
                // null, and its detail is drawn in the disabled colour below.
                val detail = if (!resolved.available) resolved.reason ?: "Not available"
                else when (kind) {
                    RecordType.NEW_RECORD -> {
                        // Joins up to three parts with " · ": the app name if it is not blank, a
                        // count of defaults, and "own fields" when pinned is set. For example, app
                        // "Sales" with two defaults and no pinned gives "Sales · 2 defaults". With
                        // none of the three, the text is "New record".
                        val parts = listOfNotNull(
                            resolved.entry?.appName?.takeIf { it.isNotBlank() },
                            shortcut.defaults.takeIf { it.isNotEmpty() }?.let { "${it.size} default${if (it.size > 1) "s" else ""}" },
                            shortcut.pinned?.let { "own fields" })
                        parts.joinToString(" · ").ifEmpty { "New record" }
                    }
                    else -> when (kind) {
                        RecordType.NEW_RECORD -> resolved.entry?.appName?.takeIf { it.isNotBlank() }?.let { "in $it" }
                            ?: "Create in Odoo"
                        // Find shortcuts are described by whether findModels is empty.
                        RecordType.FIND -> if (shortcut.findModels.isEmpty()) "Leads, contacts, anything"
                        else "Search first where it matters"
                        RecordType.MY_DAY -> "Due today and overdue"
                        RecordType.PLAN -> "Activities, meetings, tasks"
                        RecordType.LEAD_QUEUE -> "Many chats, many leads"
                        RecordType.TODAY -> "Due today, overdue, quiet leads"
                        RecordType.CALLS -> "Recent calls"
                        else -> ""
                    }.ifEmpty { kind.hint }
                }
                text.addView(TextStyles.createStyledText(hostContext, detail, TextStyle2.Footnote,
                    if (resolved.available) rowTheme.secondaryText else rowTheme.disabledText),
                    createLayoutParams().also { it.topMargin = hostContext.dp(2) })
                row.addView(text, LinearLayout.LayoutParams(0, -2, 1f).also { it.marginEnd = hostContext.dp(8) })
                row.addView(IconViewFactory.createIcon(hostContext, R.drawable.ic_chevron_right, rowTheme.iconTint, 20))
                row.isClickable = true; row.isFocusable = true
                row.background = createRippleDrawable(android.graphics.Color.TRANSPARENT,
                    getOverlayColor(rowTheme), 0, hostContext, 0)
                row.setOnClickListener { host.navigateTo(ShortcutScreen(resolved.shortcut.id)) }
                // The spoken position counts from one, so the row at index 2 is read as "Position
                // 3".
                row.contentDescription = "${resolved.label}. $detail. Position ${index + 1}"
                row.isFocusable = true
                row.accessibilityDelegate = AccessibilityDelegate()
                list.addView(row, LinearLayout.LayoutParams(-1, -2))
                // rows keeps the row views in the order they were added, matching their drawn
                // order in the list.
                list.rows.add(row)
                // Drag state shared with the touch handler of this row's handle
                val startY = Ref.FloatRef()
                val fromIndex = Ref.IntRef()
                fromIndex.element = -1
                val toIndex = Ref.IntRef()
                toIndex.element = -1
                val holder = ReorderTouchListener(fromIndex, list, row, toIndex, startY)
                handle.setOnTouchListener(holder)
                // This replaces the plain delegate assigned a few lines above with one that
                // receives the list and this row.
                row.accessibilityDelegate = AccessibilityActionDelegate(list, 1, row)
                handle.contentDescription = "Drag to reorder ${resolved.label}"
            }
            card.addView(list, createLayoutParams())
            body.addView(card, createLayoutParams())
        }

        addSpacer(20)
        body.addView(RowGroupView(hostContext).apply {
            addRow(SettingsRow(hostContext, title = "Add a shortcut",
                subtitle = "Any record type your Odoo user may create",
                icon = R.drawable.ic_plus, tint = AccentColor.Purple,
                accessory = ChevronAccessory) { host.navigateTo(RecordTypeScreen()) })
            addRow(SettingsRow(hostContext, title = "Add a tool",
                subtitle = "Find, My day, Plan, Lead queue, Calls, an Odoo app",
                icon = R.drawable.ic_grid, tint = AccentColor.Purple,
                accessory = ChevronAccessory) { EditorActions(this@ShortcutsPage, 2)() })
            addRow(SettingsRow(hostContext, title = "Undo last change",
                icon = R.drawable.ic_chevron_left, tint = AccentColor.Gray,
                accessory = NoAccessory,
                onClick = if (editor.history.isNotEmpty()) ({ editor.undo(); saveShortcuts() }) else null)
                .also { if (editor.history.isEmpty()) it.alpha = 0.5f })
            addRow(SettingsRow(hostContext, title = "Back to the role's setup",
                subtitle = if (workspace.roles.isEmpty()) "The basics: lead, contact, task"
                else "Rebuild the list from ${workspace.name}",
                icon = R.drawable.ic_wand, tint = AccentColor.Gray,
                accessory = NoAccessory) { host.navigateTo(WorkspaceSetupView(false)) })
        }, createLayoutParams())
    }

    /** Stores the editor's list as the session's shortcuts and redraws. */
    fun saveShortcuts() {
        // The session is written before render, because render reads the list back from the
        // session.
        CaptureHub.session.setShortcuts(editor.shortcuts)
        render()
    }

    /** After an editor change (a drag, an added app): stores it and redraws. */
    fun undoLastChange() = saveShortcuts()

    /** Picks up shortcut changes made elsewhere. */
    override fun onShow() {
        // The sync is skipped while build has not yet created the editor.
        if (this::editor.isInitialized) {
            val current = CaptureHub.session.preset.shortcuts
            // The editor's list is replaced only when it differs from the preset's current
            // shortcuts.
            if (current != editor.shortcuts) editor.replaceShortcuts(current)
        }
        // The sync runs before super.onShow, so the editor already holds the session's list when
        // the base class handles the show.
        super.onShow()
    }

}
