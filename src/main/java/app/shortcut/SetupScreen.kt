/*
 * Shows one of three layouts, chosen by the constructor that was used: import from pasted text,
 * rename, or pick a tool to add. value and extra are untyped slots whose meaning depends on kind.
 * For the import layout, render reads them as the pasted text and an ImportResult. For rename they
 * hold the id and current name, and for the tool layout the handler and dispatcher. Each render
 * branch clears body and rebuilds it. Only the tool layout runs the base onShow.
 */
package app.shortcut

import android.widget.LinearLayout
import app.home.ScreenCallbacks
import app.media.UiHelpers
import app.settings2.CaptureHub
import app.workspace.ImportResult
import app.shortcut2.RecordType
import app.shortcut2.ShortcutFactory
import app.shortcut2.ShortcutIds
import com.synoria.capture.assist.TextHelpers
import app.ui.ActionDispatcher2
import app.ui3.IconColor
import app.ui3.LabeledEditField
import app.ui3.RowGroupView
import app.ui3.SettingsRow
import app.ui3.StateFlag
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.Tone
import app.ui3.ToneBanner
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconResolver
import com.synoria.capture.R

/**
 * One class for three small screens, picked by [kind]:
 * 0 imports a set-up, 1 renames an item, anything else adds a tool.
 */
class SetupScreen : BaseScreen {

    /**
     * This is set once per constructor: 0 for no arguments, 1 for id and name, 2 for handler and
     * dispatcher.
     */
    val kind: Int
    /**
     * For kind 0, render casts this to String?, so storing any other type there would fail with a
     * ClassCastException.
     */
    var value: Any? = null
    /**
     * For kind 0, render casts this to ImportResult?, and for kind 1 to String? as the current
     * name.
     */
    var extra: Any? = null

    constructor() : super() {
        this.kind = 0
    }

    constructor(id: String, name: String?) : super() {
        this.kind = 1
        this.value = id
        this.extra = name
    }

    constructor(saver: AddResultHandler?, dispatcher: ActionDispatcher2?) : super() {
        this.kind = 2
        this.value = saver
        this.extra = dispatcher
    }

    override fun getTitle(): String
        = when (this.kind) {
            0 -> "Import a set-up"
            1 -> "Rename"
            else -> "Add a tool"
        }

    private fun reset() {
    }

    private fun release() {
    }

    /**
     * Kinds 0 and 1 do nothing on show, and every other kind defers to the base screen.
     */
    override fun onShow() {
        when (this.kind) {
            0, 1 -> {
            }
            else -> super.onShow()
        }
    }

    override fun render() {
        when (this.kind) {
            0 -> {
                this.body.removeAllViews()
                val theme = this.createTheme()
                this.body.addView(
                    TextStyles.createStyledText(
                        this.hostContext,
                        "Paste the text a colleague sent. Nothing is added until you confirm.",
                        TextStyle2.Subhead,
                        theme.textColor
                    ),
                    ThemedViews.createLayoutParams(0, 0, 7)
                )
                this.addSpacer(12)
                val input = LabeledEditField(this.hostContext, "Set-up text", 131073, 6)
                // The field is refilled from value, so the pasted text is kept across re-renders.
                input.setText(this.value as String?)
                input.observeText(ScreenCallbacks(6, this) as (String) -> Unit)
                this.body.addView(input, ThemedViews.createLayoutParams(0, 0, 7))
                val buttons = LinearLayout(this.hostContext)
                buttons.orientation = 0
                // Paste and Check each have weight 1 and width 0, so they split the row equally,
                // with an 8 dp gap before Check.
                buttons.addView(
                    ButtonFactory.secondaryButton(this.hostContext, "Paste", R.drawable.ic_copy, ClipboardImportTask(this, 0)),
                    LinearLayout.LayoutParams(0, -2, 1.0f)
                )
                val check = ButtonFactory.primaryButton(this.hostContext, "Check", null, ClipboardImportTask(this, 1))
                val checkParams = LinearLayout.LayoutParams(0, -2, 1.0f)
                checkParams.marginStart = DesignSettings.dp(this.hostContext, 8)
                buttons.addView(check, checkParams)
                val buttonsParams = ThemedViews.createLayoutParams(0, 0, 7)
                buttonsParams.topMargin = DesignSettings.dp(this.hostContext, 12)
                this.body.addView(buttons, buttonsParams)
                // Before any check the result is null, and nothing is drawn below the buttons.
                val result = this.extra as ImportResult?
                if (result != null) {
                    val skipped = result.skipped
                    this.addSpacer(16)
                    // When there is an error, only the danger banner is shown, with no success
                    // text and no Add mode button.
                    if (result.error != null) {
                        this.body.addView(
                            ToneBanner(this.hostContext, Tone.Danger, "Cannot use this", result.error, 48),
                            ThemedViews.createLayoutParams(0, 0, 7)
                        )
                    } else {
                        this.body.addView(
                            ToneBanner(
                                this.hostContext,
                                Tone.Success,
                                "${result.usableCount} shortcuts can be used",
                                "\"${result.workspace?.name}\" will be added as a work mode.",
                                48
                            ),
                            ThemedViews.createLayoutParams(0, 0, 7)
                        )
                        // The title counts every skipped entry, but the body lists only the first
                        // 8. With 11 skipped, the title reads "11 left out" and 8 lines are shown.
                        if (!skipped.isEmpty()) {
                            val warning = ToneBanner(
                                this.hostContext,
                                Tone.Warning,
                                "${skipped.size} left out",
                                skipped.take(8).joinToString("\n"),
                                48
                            )
                            val warningParams = ThemedViews.createLayoutParams(0, 0, 7)
                            warningParams.topMargin = DesignSettings.dp(this.hostContext, 8)
                            this.body.addView(warning, warningParams)
                        }
                        // The button passes the checked ImportResult on to ScreenRowAction.
                        val addMode = ButtonFactory.primaryButton(this.hostContext, "Add mode", null, ScreenRowAction(result, 0, this))
                        val addParams = ThemedViews.createLayoutParams(0, 0, 7)
                        addParams.topMargin = DesignSettings.dp(this.hostContext, 16)
                        this.body.addView(addMode, addParams)
                    }
                }
            }
            1 -> {
                this.body.removeAllViews()
                val nameField = LabeledEditField(this.hostContext, "Name")
                // The name field is prefilled from extra, and Save passes the field itself to
                // ScreenRowAction so the edited text can be read on tap.
                nameField.setText(this.extra as String?)
                this.body.addView(nameField, ThemedViews.createLayoutParams(0, 0, 7))
                val save = ButtonFactory.primaryButton(this.hostContext, "Save", null, ScreenRowAction(this, 2, nameField))
                val saveParams = ThemedViews.createLayoutParams(0, 0, 7)
                val context = this.hostContext
                saveParams.topMargin = UiHelpers.dpToPx(context, 1, TextHelpers.toFloat(16, context, "ctx")).toInt()
                this.body.addView(save, saveParams)
            }
            else -> {
                // The same trailing accessory is used on every tool row and app row.
                val trailing = StateFlag.INACTIVE
                this.body.removeAllViews()
                val tools = listOf(
                    Triple(RecordType.FIND, "Find Records", "Search leads, contacts, anything"),
                    Triple(RecordType.MY_DAY, "My day", "What is due today and overdue"),
                    Triple(RecordType.TODAY, "Today", "Due today, overdue, quiet leads, missed calls"),
                    Triple(RecordType.PLAN, "Plan", "Activities, meetings, tasks"),
                    Triple(RecordType.LEAD_QUEUE, "Lead queue", "Many chats, many leads"),
                    Triple(RecordType.CALLS, "Calls log", "Recent calls with the matching Odoo record"),
                    Triple(RecordType.ADD_SCREEN, "Add another screen", "Capture the next screen into the same record")
                )
                val toolGroup = RowGroupView(14, this.hostContext, null, null)
                // Each render creates a fresh id for every tool row, because defaultShortcut is
                // called inside the loop.
                for ((tool, label, summary) in tools) {
                    // The shortcut is built only to read its icon and color.
                    val shortcut = ShortcutFactory.defaultShortcut(tool, ShortcutIds.newId())
                    toolGroup.addRow(
                        SettingsRow(
                            this.hostContext,
                            label,
                            summary,
                            null,
                            icon = IconResolver.iconResourceByName(shortcut.icon),
                            tint = IconResolver.hueByName(shortcut.colour),
                            accessory = trailing,
                            onClick = ScreenRowAction(this, 7, tool)
                        )
                    )
                }
                this.body.addView(toolGroup, ThemedViews.createLayoutParams(0, 0, 7))
                // If version() returns null, the app list is empty and no app group is drawn.
                val apps = CaptureHub.version()?.apps ?: emptyList()
                // Only apps that have something to open are offered.
                val openable = apps.filter { it.actionId > 0 }
                // The app group appears only when at least one app has a positive actionId. Each
                // row passes its app to ScreenRowAction.
                if (!openable.isEmpty()) {
                    val appGroup = RowGroupView(12, this.hostContext, "Open an Odoo app", null)
                    for (app in openable) {
                        appGroup.addRow(
                            SettingsRow(
                                this.hostContext,
                                app.name,
                                null,
                                null,
                                R.drawable.ic_grid,
                                IconColor.Purple,
                                trailing,
                                onClick = ScreenRowAction(this, 8, app)
                            )
                        )
                    }
                    val appParams = ThemedViews.createLayoutParams(0, 0, 7)
                    val context = this.hostContext
                    // The app group gets a top margin so it sits apart from the tool rows above.
                    appParams.topMargin = UiHelpers.dpToPx(context, 1, TextHelpers.toFloat(20, context, "ctx")).toInt()
                    this.body.addView(appGroup, appParams)
                }
            }
        }
    }
}
