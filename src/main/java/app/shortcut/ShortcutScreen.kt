/*
 * Builds the editor screen for one shortcut, which is looked up by id in the session preset on
 * every render. Each change goes through applyEdit: it first writes any pending typed name, then
 * copies the preset's shortcuts into a ShortcutStore, runs the edit and writes the list back to
 * the session. Most handlers then call render, which rebuilds the whole body from the new data.
 * Typed names sit in pendingName and reach the store only through flushPending, which runs on the
 * next edit, on a language switch or in onHide. The sections follow the shortcut's kind:
 * new-record shortcuts get defaults and form fields, and find shortcuts get a model order.
 */
package app.shortcut

import android.util.TypedValue
import android.widget.FrameLayout
import app.calls.FlowLayout
import app.menu.ModelSearch
import app.menu2.Config
import app.settings2.CaptureHub
import app.shortcut2.ShortcutStore
import app.shortcut2.RecordType
import app.shortcut2.Shortcut
import app.ui.BlockLayout
import app.ui3.AccessibilityActionDelegate
import app.ui3.ChevronAccessory
import app.ui3.NoAccessory
import app.ui3.ChipGroupView
import app.ui3.IconColor
import app.ui3.LabeledEditField
import app.ui3.RowGroupView
import app.ui3.SettingStyle
import app.ui3.SettingsRow
import app.ui3.SquircleDrawable
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.util.IconViews
import com.synoria.capture.R

/**
 * Builds one shortcut's editor.
 *
 * The kind is fixed at creation and never offered here.
 */
class ShortcutScreen(@JvmField val shortcutId: String) : BaseScreen() {

  /**
   * The latest text in the name field that has not been written yet; null means nothing is
   * pending. It is cleared before the write, so a second flush does nothing.
   */
  var pendingName: String? = null
  /**
   * Code of the language whose name is being edited. "en" edits the default label, and any other
   * code edits that entry in labels. It is a field, so it survives render and the chips and field
   * keep showing it.
   */
  var language: String = "en"

  override fun getTitle(): String = "Shortcut"

  fun flushPending() {
    // Returns early when nothing was typed, so edits and leaving the screen write no name unless
    // text actually changed.
    val inProgress = pendingName ?: return
    pendingName = null
    val editor = ShortcutStore(CaptureHub.session.preset.shortcuts)
    // Copied into a local for the lambda. The chip handler calls flushPending before it changes
    // language, so the text is stored under the language it was typed in.
    val lang = language
    editor.mapShortcut(shortcutId) { it.withName(lang, inProgress) }
    CaptureHub.session.setShortcuts(editor.shortcuts)
  }

  fun applyEdit(edit: ShortcutStore.() -> Unit) {
    // A half-typed name is folded in before anything else changes.
    flushPending()
    // Built from the session after flushPending, so the edit starts from the flushed name and the
    // written list carries both changes.
    val editor = ShortcutStore(CaptureHub.session.preset.shortcuts)
    editor.edit()
    CaptureHub.session.setShortcuts(editor.shortcuts)
  }

  override fun onHide() {
    // Never lose half-typed words to leaving this screen on the way out.
    flushPending()
  }

  override fun render() {
    // Every render starts from an empty body and reuses no earlier view, so any handler can call
    // render after an edit to show the new state.
    body.removeAllViews()
    val ink = createTheme()
    // Looked up again on each render; a shortcut removed in the meantime shows the notice below in
    // place of the sections.
    val shortcut = CaptureHub.session.preset.findShortcut(shortcutId)

    if (shortcut == null) {
      body.addView(
          BlockLayout(
              iconRes = R.drawable.ic_info,
              ctx = hostContext,
              title = "This shortcut is gone",
              text = "It was removed. Go back to the list."
          ),
          ThemedViews.createLayoutParams()
      )
      return
    }

    val color = shortcut.colour
    addNameSection(shortcut)
    addIconSection(shortcut, color, ink)
    addColourSection(shortcut, ink)

    // Only NEW_RECORD and FIND have a section of their own; any other kind shows just the common
    // sections and the bottom rows.
    when (shortcut.kind) {
      RecordType.NEW_RECORD -> addCreateSection(shortcut)

      RecordType.FIND -> addFindSection(shortcut)

      else -> Unit
    }

    addBottomSection(shortcut)
  }

  // ----- name ------------------------------------------------------------

  private fun addNameSection(shortcut: Shortcut) {
    // Language codes paired with chip labels. The code keys shortcut.labels and the label names
    // the field. If language is not in this list, indexOfFirst gives -1 and coerceAtLeast(0) marks
    // Default as selected.
    val languages = listOf("en" to "Default", "gu" to "Gujarati", "hi" to "Hindi", "fr" to "French")

    // Chips, never a dropdown. One control to switch language, always in
    // sight, and the language you are editing is obvious at a glance.
    body.addView(ChipGroupView(
        context = hostContext,
        labels = languages.map { it.second },
        selected = setOf(languages.indexOfFirst { it.first == language }.coerceAtLeast(0)),
        multiSelect = false,
        onSelectionChanged = { indices ->
          flushPending()
          val chosen = languages[indices.first()].first
          if (chosen != language) {
            // flushPending has already saved the text typed for the old language. Re-rendering
            // happens only when the language actually changes, and the field then shows the new
            // language's text.
            language = chosen
            render()
          }
        }
    ), ThemedViews.createLayoutParams())

    // The hint sits above the field, never as placeholder text that vanishes
    // the moment you tap.
    body.addView(LabeledEditField(
        ctx = hostContext,
        label = if (language == "en") "Name"else {
          "Name in ${languages.first { it.first == language }.second}"
        }
    ).apply {
      // The field shows the default label for "en", otherwise that language's translation, or an
      // empty field when there is none. For example, with no "hi" entry in labels, Hindi opens
      // empty.
      text = if (language == "en") shortcut.label
          else shortcut.labels[language].orEmpty()
      helper = if (language == "en") {
        "Shown when no translation exists."
      }
      else "Leave empty to use the default name."

      // Held off the store while typing; written on the next edit, a
      // language switch or leaving the screen.
      observeText { text ->
        pendingName = text
      }
    }, ThemedViews.createLayoutParams().apply {
      topMargin = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, 12f, hostContext.resources.displayMetrics
      ).toInt()
    })

    addSpacer(20)
  }

  private fun addIconSection(
      shortcut: Shortcut,
      color: String,
      ink: ThemeColors
  ) {
    body.addView(
      TextStyles.createStyledText(
          ctx = hostContext,
          s = "Icon",
          style = TextStyle2.SubheadStrong,
          color = ink.textColor
      ),
      ThemedViews.createLayoutParams().apply {
        bottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, hostContext.resources.displayMetrics
        ).toInt()
      }
    )

    val grid =
      FlowLayout(hostContext, 8, 1)
    // One tappable cell for each name in Config.iconNames. A pick re-renders the grid, which moves
    // the ring to the new icon.
    Config.iconNames.forEach { name ->
      // Each choice is drawn in the shortcut's own colour, so comparing is a
      // matter of looking rather than reading a code.
      val preview = IconViews.createIconBadge(
          context = hostContext,
          iconKey = name,
          colour = color,
          sizeDp = 40
      )

      // A cell bigger than the icon, so it is easier to tap.
      val cell = android.widget.FrameLayout(hostContext).apply {
        setPadding(
            DesignSettings.dpToPixels(hostContext, 3),
            DesignSettings.dpToPixels(hostContext, 3),
            DesignSettings.dpToPixels(hostContext, 3),
            DesignSettings.dpToPixels(hostContext, 3)
        )

        // A ring marks the chosen icon.
        background = if (name == shortcut.icon) {
          // When ink.stroke is 0, the width passed is 0; otherwise it is 2dp and never under 1px.
          // The corner value is 12dp scaled by cornerScale.
          val ring = ink.stroke
          SquircleDrawable(
              0,
              DesignSettings.dpToPixelsFloat(hostContext, 12) * DesignSettings.cornerScale(),
              if (ring != 0) maxOf(1, DesignSettings.dpToPixels(hostContext, 2)) else 0,
              ring
          )
        }
        else null
        addView(
            preview, FrameLayout.LayoutParams(
            DesignSettings.dpToPixels(hostContext, 40),
            DesignSettings.dpToPixels(hostContext, 40)
        ))
        isClickable = true
        contentDescription = "Icon $name"
        isFocusable = true
        // Read out as a radio button, checked when it is the chosen icon.
        accessibilityDelegate = AccessibilityActionDelegate("android.widget.RadioButton", 0) {
          // Compared against the shortcut captured at this render; because every pick re-renders,
          // the checked state stays current.
          name == shortcut.icon
        }
        setOnClickListener {
          // Through applyEdit, a pending name is saved before the icon changes.
          applyEdit { replaceIcon(shortcutId, name) }
          render()
        }
      }
      grid.addView(cell)
    }
    body.addView(grid, ThemedViews.createLayoutParams())
  }

  private fun addColourSection(shortcut: Shortcut, ink: ThemeColors) {
    body.addView(
      TextStyles.createStyledText(
          ctx = hostContext,
          s = "Colour",
          style = TextStyle2.SubheadStrong,
          color = ink.textColor
      ),
      ThemedViews.createLayoutParams().apply {
        topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16f, hostContext.resources.displayMetrics
        ).toInt()
        bottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, hostContext.resources.displayMetrics
        ).toInt()
      }
    )

    // indexOf gives -1 for a colour that is not in Config.colourNames, and coerceAtLeast(0) then
    // shows the first chip as selected.
    val colourNames = Config.colourNames
    body.addView(
      ChipGroupView(
          context = hostContext,
          labels = colourNames,
          selected = setOf(colourNames.indexOf(shortcut.colour).coerceAtLeast(0)),
          multiSelect = false,

          // A colour is one tap.
          onSelectionChanged = { indices ->
            applyEdit { replaceColour(shortcutId, colourNames[indices.first()]) }
            render()
          },
      ),
      ThemedViews.createLayoutParams()
    )
  }

  // ----- find ------------------------------------------------------------

  private fun addFindSection(shortcut: Shortcut) {
    // The models the search moves to the front of the line.
    addSpacer(24)

    // Chip positions index into this one list, both for the selected set and in the handler, so
    // chip i always means models[i].
    val models = ModelSearch.modelNames

    // A heading of its own, so the reader knows what "first" refers to.
    body.addView(
      TextStyles.createStyledText(
          ctx = hostContext,
          s = "Search these first",
          style = TextStyle2.SubheadStrong,
          color = createTheme().textColor
      ),
      ThemedViews.createLayoutParams().apply {
        bottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8f, hostContext.resources.displayMetrics
        ).toInt()
      }
    )

    body.addView(
      ChipGroupView(
          context = hostContext,
          labels = models.map { ModelSearch._getModelLabel(it) },
          selected = models
              .withIndex()
              .filter { it.value in shortcut.findModels }
              .map { it.index }
              .toSet(),
          multiSelect = true,
          onSelectionChanged = { indices ->
            applyEdit {
              // Each ticked chip index is mapped back to its model name. With nothing ticked an
              // empty list is stored, which the footnote below describes as using the role's
              // order.
              replaceFindModels(shortcutId, indices.map { models[it] })
            }
            render()
          },
      ),
      ThemedViews.createLayoutParams()
    )

    // Spelt out, because "no order" reads as "no search".
    body.addView(
      TextStyles.createStyledText(
          ctx = hostContext,
          s = "Everything else is still searched afterwards. " +
              "Leave all off to use your role's order.",
          style = TextStyle2.Footnote,
          color = createTheme().textColor
      ).apply {
        setPaddingRelative(
            DesignSettings.dpToPixels(hostContext, 16),
            DesignSettings.dpToPixels(hostContext, 8),
            DesignSettings.dpToPixels(hostContext, 16),
            0
        )
      },
      ThemedViews.createLayoutParams()
    )
  }

  // ----- defaults --------------------------------------------------------

  private fun addCreateSection(shortcut: Shortcut) {
    val plain = SettingStyle.PLAIN
    createTheme()
    addSpacer(24)

    val defaults =
      shortcut.defaults

    val group = RowGroupView(
      context = hostContext,
      header = "Defaults for the new record",
      footer = "Every time this shortcut opens a form, these are filled " +
          "in first. Text found on the screen still fills the other fields."
    )

    // One row per field, with the value that now fills it.
    if (defaults.isEmpty()) {
      group.addRow(
        SettingsRow(
            context = hostContext,
            title = "No defaults",
            subtitle = "Odoo's own defaults apply",
            icon = R.drawable.ic_info,
            tint = IconColor.Gray
        )
      )
    }

    // Each entry maps a field name to a value with a label; the row shows that label, not the raw
    // value.
    for ((field, default) in defaults) {
      // The label the model gives the field, else the field name made readable.
      val label = runCatching {
        // The key is "model/field", and a null model gives "/field". A failed or empty lookup
        // falls back to the field name, so "stage_id" becomes "Stage id".
        FieldLabels.labels[(shortcut.model ?: "") + "/" + field]
      }.getOrNull() ?: field.replace('_', ' ').replaceFirstChar { it.uppercase() }
      group.addRow(SettingsRow(
          context = hostContext,
          title = label,
          subtitle = null,
          value = default.label,
          icon = R.drawable.ic_edit,
          tint = IconColor.Gray,
          accessory = NoAccessory,
          destructive = false,
          onClick = { editDefault(shortcut.model.orEmpty(), field) },
      ))
    }
    group.addRow(SettingsRow(
        context = hostContext,
        title = "Add a default",
        subtitle = "Source, team, job, project, stage, tags, user ...",
        icon = R.drawable.ic_plus,
        tint = IconColor.Green,
        accessory = NoAccessory,
        onClick = { addDefault(shortcut.model.orEmpty()) }
    ))
    body.addView(group, ThemedViews.createLayoutParams())

    addSpacer(20)

    val fields = RowGroupView(
      context = hostContext,
      header = "Customise this form",
      footer = "Choose which fields the quick card shows for this shortcut, " +
          "and in what order. Fields Odoo requires are always shown."
    )

    // Shows how many fields are pinned: three give "3 chosen" and an empty list gives "0 chosen".
    // A null pinned list shows "Odoo's own".
    fields.addRow(SettingsRow(
        context = hostContext,
        title = "Fields on the quick card",
        subtitle = null,
        value = shortcut.pinned
            ?.size
            ?.let { "$it chosen" }
            ?: "Odoo's own",
        icon = R.drawable.ic_sliders,
        tint = IconColor.Gray,
        accessory = NoAccessory,
        destructive = false,
        onClick = {})
    )

    body.addView(fields, ThemedViews.createLayoutParams())
  }

  private fun addBottomSection(shortcut: Shortcut) {
    val action = SettingStyle.ACTION
    addSpacer(24)

    body.addView(RowGroupView(
        context = hostContext
    ).apply {
      // Moves this shortcut to index 0 of the stored list and then re-renders.
      addRow(SettingsRow(
          context = hostContext,
          title = "Move to the top",
          subtitle = null,
          value = null,
          icon = R.drawable.ic_chevron_down,
          tint = IconColor.Gray,
          accessory = ChevronAccessory,
          onClick = {
            applyEdit { moveShortcut(shortcutId, 0) }
            render()
          }
      ))
      // The copy is added to the stored list, and this screen keeps editing the original id.
      addRow(SettingsRow(
          context = hostContext,
          title = "Duplicate",
          subtitle = "A copy to give other defaults",
          value = null,
          icon = R.drawable.ic_copy,
          tint = IconColor.Gray,
          accessory = ChevronAccessory,
          onClick = {
            applyEdit { duplicateShortcut(shortcutId) }
            render()
          }
      ))
    }, ThemedViews.createLayoutParams())
    addSpacer(12)

    body.addView(RowGroupView(
        context = hostContext
    ).apply {
      addRow(SettingsRow(
          context = hostContext,
          title = "Remove this shortcut",
          destructive = true,
          onClick = {
            showConfirmDialog(
                title = "Remove \"${shortcut.label}\"?",
                message = "Your other shortcuts are untouched. Undo brings it back.",
                confirmLabel = "Remove",
                destructive = true
            ){
              // Removes the shortcut and then goes back, since rendering this id again would only
              // show the notice that it is gone.
              applyEdit { removeShortcut(shortcutId) }

              host.back()
              showMessage("Shortcut removed")
            }
          }))
    }, ThemedViews.createLayoutParams())
  }

  // ----- defaults --------------------------------------------------------

  /**
   * Edits one of the defaults this shortcut fills in. FieldEditor saves the value on the shortcut
   * and goes back; this screen renders again on show.
   */
  private fun editDefault(model: String, field: String) = host.navigateTo(FieldEditor(shortcutId, field))

  /** Picks the field for a new default in a searchable list (FieldSearchPage, then FieldEditor). */
  private fun addDefault(model: String) {
    host.navigateTo(FieldSearchPage(shortcutId))
  }

}
