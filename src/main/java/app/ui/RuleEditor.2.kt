/*
 * Builds one of three settings pages, chosen by the kind given at construction: page 0 edits the
 * floating side rail's options, page 1 exports and imports rule text, and page 2 edits the checks
 * run before saving and the list of smart rules. Each page's refresh clears the body and rebuilds
 * every view from stored settings, so each control's callback saves its change and then calls
 * refresh again to redraw. The fields state and value mean different things on each page: on page
 * 0 they hold a listener and a permission gap; on pages 1 and 2 they hold a RuleValidator with
 * either the import box or the loaded rules. Page 0 registers its listener in onShow and removes
 * it in onHide.
 */
package app.ui

import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.bubble.BarsMode
import app.bubble.BubbleOptions
import app.bubble.BubbleSize
import app.bubble.EdgeTabStatus
import app.bubble.Hand
import app.bubble.HideDuration
import app.bubble.TabStyle
import app.bubble.Visibility
import app.form.AppSettings
import app.form.SettingsData
import app.odoo.sync2.OdooAdapter
import app.dispatch.OdooSyncHelper
import app.overlay2.FailureKind
import app.overlay2.OverlayGap
import app.overlay2.OverlayUtils
import app.rules.ContactReviewer
import app.rules.OdooActivityHelper
import app.rules.PhoneParser
import app.rules.RuleValidator
import app.rules.SmartPrefs
import app.rules.SmartRule
import app.rules.SmartRules
import app.util.ModelMetadata
import app.rules.Validated
import app.media.UiHelpers
import app.ui3.AccentColor
import app.ui3.Accessory
import app.ui3.CheckBoxView2
import app.ui3.ChevronAccessory
import app.ui3.ChipGroupView
import app.ui3.DropdownField
import app.ui3.RowGroupView
import app.ui3.SegmentedControl
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ToggleState
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.ToneLayout
import app.ui3.ViewState
import app.util.AiSettings
import app.util.ButtonFactory
import app.util.ChipFactory
import app.util.PrefsNormalizer
import app.util.dpToPixels
import com.synoria.capture.R
import com.synoria.capture.service.OverlayService
import org.json.JSONArray
import org.json.JSONObject

/** Three settings pages chosen by [pageKind]: 0 side rail, 1 share rules, 2 checks and rules. */
class AssistSettingsPage : DetailPage {

  /**
   * Fixed at construction; refresh, getTitle, onShow and onHide each branch on it, and any value
   * other than 0 or 1 is treated as page 2.
   */
  private val pageKind: Int
  /**
   * On page 0 this is a no-argument lambda; on the other pages it is a RuleValidator. Callers cast
   * it to the type they expect for their page.
   */
  @JvmField
  val state: Any
  /**
   * Page 0 keeps the last OverlayGap that refreshOnPermissionChange reported here. Page 1 keeps
   * the import EditText, and page 2 keeps the rules loaded during the last refresh.
   */
  @JvmField var value: Any? = null
  /**
   * The text view that shows results or examples: the rail status on page 0, import messages on
   * page 1, and the check example on page 2. It is null until refresh builds one.
   */
  private var exampleView: TextView? = null

  /**
   * The side rail page stores its listener in a field so that onShow adds the same lambda instance
   * that onHide later removes.
   */
  constructor() : super() {
    pageKind = 0
    // Listener for changes of the rail's state.
    state = { refresh() }
  }

  /**
   * For kind 2, value starts as an empty list so it has the right type before the first refresh
   * fills it. For kind 1, it stays null until refresh creates the EditText.
   */
  constructor(smart: RuleValidator, kind: Int) : super() {
    pageKind = kind
    state = smart
    if (kind == 2) value = emptyList<SmartRule>()
  }

  /**
   * The else branch names page 2, so any kind other than 0 or 1 gets that title.
   */
  override fun getTitle(): String
    = when (pageKind) {
      0 -> "Side rail"
      1 -> "Share rules"
      else -> "Checks and rules"
    }

  /** The page's host ([host]), as ActionDispatcher 26 reads it. */
  fun navigator(): Navigator = host

  /**
   * Each branch starts by clearing the body, so calling refresh many times rebuilds the page
   * instead of stacking views.
   */
  override fun refresh() {

    when (pageKind) {
      0 -> {
        body.removeAllViews()
        // The options snapshot is read once, so every row built below shows the same values. The
        // settings are read again further down, to show the rail switch.
        val options = AppSettings.settings.bubble
        // A single timestamp is used for both checks of hiddenUntil, so the hide group and the
        // rail switch agree with each other.
        val now = System.currentTimeMillis()
        val current = AppSettings.settings

        // Preview of the rail with the current options.
        val hero = ToneLayout(context)
        // The preview is a fixed 150 dp tall and fills the page width.
        hero.addView(
          ModePreviewView(context, options),
          ThemedViews.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(context, 150))
        )
        val status = TextStyles.createStyledText(
          context, EdgeTabStatus.describeState(), TextStyle2.Headline,
          style.textColor
        )
        // The polite live region lets accessibility services read the status text aloud when it
        // changes, without interrupting other speech.
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        exampleView = status
        hero.addView(status, ThemedViews.createLayoutParams().apply { topMargin = dpToPixels(context, 12) })
        hero.addView(
          TextStyles.createStyledText(
            context,
            "The side rail hides itself when it would be in your way and comes back when it is over. " +
              "Nothing here needs a new Android permission.",
            TextStyle2.Footnote, style.hintColor
          ),
          ThemedViews.createLayoutParams().apply { topMargin = dpToPixels(context, 4) }
        )
        body.addView(hero, ThemedViews.createLayoutParams())

        // A missing draw-over-apps permission takes priority. Only when it is granted is the gap
        // from the last enable attempt, kept in value by refreshOnPermissionChange, shown.
        val gap = if (!Settings.canDrawOverlays(context)) OverlayGap.OVERLAY
        else value as OverlayGap?
        if (gap != null) {
          val banner = ToneBanner(context, Tone.Warning, gap.title, null, gap.actionLabel) {
            OverlayUtils.openSettings(context, gap)
          }
          body.addView(banner, ThemedViews.createLayoutParams().apply { topMargin = dpToPixels(context, 8) })
        } else {
          // The battery warning banner is shown only when there is no gap, so at most one warning
          // banner appears.
          val warning = OverlayUtils.killWarning(context)
          if (warning != null) {
            val banner = ToneBanner(context, Tone.Warning, warning, null, "Open") {
              OverlayUtils.openBatterySettings(context)
            }
            body.addView(banner, ThemedViews.createLayoutParams().apply { topMargin = dpToPixels(context, 8) })
          }
        }

        // The show button also appears when EdgeTabStatus.state is null, because null is not equal
        // to VISIBLE.
        if (EdgeTabStatus.state?.visibility != Visibility.VISIBLE)
          body.addView(
            ButtonFactory.primaryLabelButton(context, "Show side rail", null) {
              OverlayUtils.showRail(context)
              refresh()
            },
            ThemedViews.createLayoutParams().apply { topMargin = dpToPixels(context, 8) }
          )

        addSpacer()
        // Hidden means a future hiddenUntil time or an indefinite hide. For example, if
        // hiddenUntil is one minute from now, the first test fails and reallyHidden is true; if
        // hiddenUntil is in the past and hiddenIndefinitely is false, reallyHidden is false.
        val reallyHidden = !(current.bubbleHiddenUntil <= now && !current.bubble.hiddenIndefinitely)
        val hideGroup = RowGroupView(
          context,
          if (reallyHidden) "Hidden on purpose" else "Hide it now",
          if (reallyHidden) null else
            "You can also drag the side rail to the X that appears at the bottom, or hold the " +
              "side rail and choose Hide."
        )
        // While the rail is hidden, the group offers only a single undo row. Otherwise it offers
        // one row for each hide duration.
        if (reallyHidden) {
          hideGroup.addRow(
            SettingsRow(
              context, title = "Show the side rail again",
              subtitle = if (current.bubble.hiddenIndefinitely) "Hidden until you turn it on"
              else "Hidden until " + EdgeTabStatus.formatTime(current.bubbleHiddenUntil),
              icon = R.drawable.ic_play, tint = AccentColor.Green,
              accessory = ChevronAccessory,
              onClick = {
                OverlayService.instance?.cancelHide()
                refresh()
              }
            )
          )
        } else {
          // The rows follow the order in which the HideDuration constants are declared.
          for (duration in HideDuration.values()) {
            hideGroup.addRow(
              SettingsRow(
                context, title = duration.label, subtitle = duration.detail,
                icon = R.drawable.ic_clock, tint = AccentColor.Orange,
                accessory = ChevronAccessory,
                onClick = {
                  OverlayService.instance?.hideFor(duration)
                  refresh()
                }
              )
            )
          }
        }
        body.addView(hideGroup, ThemedViews.createLayoutParams())

        addSpacer()
        val autoGroup = RowGroupView(
          context, "Hide automatically",
          "Android does not let apps see which app is open without a special permission we " +
            "deliberately do not request. So instead of a list of apps, the side rail reacts " +
            "to what the screen is doing."
        )
        autoGroup.addRow(
          SettingsRow(
            context, title = "Hide automatically",
            subtitle = "Turns all the rules below on or off",
            icon = R.drawable.ic_eye, tint = AccentColor.Purple,
            accessory = Accessory.ToggleState(options.autoHide) { on -> applyChange { it.copy(autoHide = on) } }
          )
        )
        // The sub-rules are built only while the master switch is on, so turning it off collapses
        // the group on the next refresh.
        if (options.autoHide) {
          autoGroup.addRow(
            SettingsRow(
              context, title = "Fullscreen video, games, camera",
              subtitle = "When the app hides the status bar and buttons",
              icon = R.drawable.ic_scan, tint = AccentColor.Blue,
              accessory = Accessory.ToggleState(options.hideFullscreen) { on -> applyChange { it.copy(hideFullscreen = on) } }
            )
          )
          autoGroup.addRow(
            SettingsRow(
              context, title = "Phone held sideways",
              subtitle = "Not used on tablets",
              icon = R.drawable.ic_mirror, tint = AccentColor.Teal,
              accessory = Accessory.ToggleState(options.hideLandscape) { on -> applyChange { it.copy(hideLandscape = on) } }
            )
          )
          autoGroup.addRow(
            SettingsRow(
              context, title = "While a video or game is playing",
              subtitle = "Hides it whenever such sound plays, even upright. Background music " +
                "never counts unless it is a video or game.",
              icon = R.drawable.ic_play, tint = AccentColor.Green,
              accessory = Accessory.ToggleState(options.hideWhileMedia) { on -> applyChange { it.copy(hideWhileMedia = on) } }
            )
          )
          // Each tap moves to the next BarsMode. The modulo wraps the last mode back to the first;
          // with three modes, ordinal 2 becomes (2 + 1) % 3 = 0.
          val callButton = ButtonFactory.secondaryLabelButton(context, options.duringCall.label, null) {
            applyChange {
              val modes = BarsMode.values()
              it.copy(duringCall = modes[(it.duringCall.ordinal + 1) % modes.size])
            }
          }
          // This keeps the button at least 48 dp tall, which is the usual minimum touch target.
          callButton.minimumHeight = UiHelpers.dpToPx(context, 1, 48f).toInt()
          autoGroup.addRow(
            SettingsRow(
              context, title = "During a phone call",
              subtitle = if (options.duringCall == BarsMode.HIDE) "The side rail is hidden"
              else "The side rail stays. The call card of Quick Capture is not affected.",
              icon = R.drawable.ic_phone, tint = AccentColor.Green,
              accessory = ViewState(callButton)
            )
          )
        }
        body.addView(autoGroup, ThemedViews.createLayoutParams())

        // The edge choice matters only when auto-hide is on, so its heading, control and footnote
        // are all skipped otherwise.
        if (options.autoHide) {
          addSpacer()
          body.addView(
            TextStyles.createStyledText(
              context, "When it is hidden", TextStyle2.SubheadStrong, style.hintColor
            ).apply {
              setPaddingRelative(
                UiHelpers.dpToPx(context, 1, 4f).toInt(), 0, 0, UiHelpers.dpToPx(context, 1, 8f).toInt()
              )
            },
            ThemedViews.createLayoutParams()
          )
          // The control is built from TabStyle.values() in declaration order, so the tapped index
          // maps straight back to the same constant.
          body.addView(
            SegmentedControl(
              context, TabStyle.values().map { it.label },
              options.edge.ordinal
            ) { index -> applyChange { it.copy(edge = TabStyle.values()[index]) } }.apply {
              contentDescription = "When it is hidden"
            },
            ThemedViews.createLayoutParams()
          )
          // Only SLIM_TAB gets the tab description; every other edge style gets the text about
          // bringing the rail back.
          body.addView(
            TextStyles.createStyledText(
              context, if (options.edge == TabStyle.SLIM_TAB)
                "A thin faint tab stays at the screen edge. Touch it and the side rail shows for 5 seconds."
              else "Nothing is left on the screen. Bring the side rail back with the Quick Settings tile, " +
                "the notification or the app icon.", TextStyle2.Footnote, style.hintColor
            ).apply {
              setPaddingRelative(
                dpToPixels(context, 4), dpToPixels(context, 8), dpToPixels(context, 4), 0
              )
            },
            ThemedViews.createLayoutParams()
          )
        }

        addSpacer()
        val lookGroup = RowGroupView(context, "Look and feel")
        lookGroup.addRow(
          SettingsRow(
            context, title = "Fade when not used",
            subtitle = "Faint and tucked towards the edge until you touch it",
            icon = R.drawable.ic_sparkle, tint = AccentColor.Purple,
            accessory = Accessory.ToggleState(options.idleFade) { on -> applyChange { it.copy(idleFade = on) } }
          )
        )
        // The fade delay row is built only while idle fade is on.
        if (options.idleFade) {
          val changeButton = ButtonFactory.secondaryLabelButton(context, "Change", null) {
            // The delay moves to the next entry of IDLE_SECONDS_STEPS and wraps after the last. If
            // the saved value is not in the list, indexOf returns -1, so the next index is 0 and
            // the first step is chosen.
            applyChange { it.copy(idleSeconds = BubbleOptions.IDLE_SECONDS_STEPS.let { s -> s[(s.indexOf(options.idleSeconds) + 1) % s.size] }) }
          }
          // This gives the button the same 48 dp minimum height as the call button above.
          changeButton.minimumHeight = UiHelpers.dpToPx(context, 1, 48f).toInt()
          lookGroup.addRow(
            SettingsRow(
              context, title = "Fade after",
              value = "${options.idleSeconds} seconds",
              icon = R.drawable.ic_clock, tint = AccentColor.Orange,
              accessory = ViewState(changeButton)
            )
          )
        }
        lookGroup.addRow(
          SettingsRow(
            context, title = "Drag to the X to hide",
            subtitle = "Drag the side rail down to the X: hidden for 1 hour",
            icon = R.drawable.ic_trash, tint = AccentColor.Red,
            accessory = Accessory.ToggleState(options.dragToHide) { on -> applyChange { it.copy(dragToHide = on) } }
          )
        )
        body.addView(lookGroup, ThemedViews.createLayoutParams())

        addSpacer(16)
        body.addView(
          TextStyles.createStyledText(
            context, "Size", TextStyle2.SubheadStrong, style.hintColor
          ).apply {
            setPaddingRelative(
              UiHelpers.dpToPx(context, 1, 4f).toInt(), 0, 0, UiHelpers.dpToPx(context, 1, 8f).toInt()
            )
          },
          ThemedViews.createLayoutParams()
        )
        // BubbleSize ordinals double as the segment indexes, in the same way as the edge control.
        body.addView(
          SegmentedControl(
            context, BubbleSize.values().map { it.label }, options.size.ordinal
          ) { index -> applyChange { it.copy(size = BubbleSize.values()[index]) } }.apply {
            contentDescription = "Size"
          },
          ThemedViews.createLayoutParams()
        )
        body.addView(
          TextStyles.createStyledText(
            context,
            "Large only makes the circle fuller: Android's safety rule for floating buttons keeps " +
              "the touch area at 56 dp or less.", TextStyle2.Footnote, style.hintColor
          ).apply {
            setPaddingRelative(
              dpToPixels(context, 4), dpToPixels(context, 8), dpToPixels(context, 4), 0
            )
          },
          ThemedViews.createLayoutParams()
        )

        addSpacer(16)
        body.addView(
          TextStyles.createStyledText(context, "Opacity", TextStyle2.SubheadStrong, style.hintColor).apply {
            setPaddingRelative(dpToPixels(context, 4), 0, 0, dpToPixels(context, 8))
          },
          ThemedViews.createLayoutParams()
        )
        // If the saved opacity is not one of the levels, indexOf returns -1 and the first chip is
        // shown as selected instead.
        val opacityIndex = BubbleOptions.OPACITY_LEVELS.indexOf(options.opacityPct)
        // The false argument is passed along with a single selected index. The callback saves the
        // level at the first selected position.
        body.addView(
          ChipGroupView(
            context, BubbleOptions.OPACITY_LEVELS.map { "$it%" },
            setOf(if (opacityIndex < 0) 0 else opacityIndex), false
          ) { selected ->
            applyChange { it.copy(opacityPct = BubbleOptions.OPACITY_LEVELS[selected.first()]) }
          },
          ThemedViews.createLayoutParams()
        )

        addSpacer(16)
        body.addView(
          TextStyles.createStyledText(
            context, "Which hand", TextStyle2.SubheadStrong, style.hintColor
          ).apply {
            setPaddingRelative(
              UiHelpers.dpToPx(context, 1, 4f).toInt(), 0, 0, UiHelpers.dpToPx(context, 1, 8f).toInt()
            )
          },
          ThemedViews.createLayoutParams()
        )
        body.addView(
          SegmentedControl(
            context, Hand.values().map { it.label }, options.hand.ordinal
          ) { index -> applyChange { it.copy(hand = Hand.values()[index]) } }.apply {
            contentDescription = "Which hand"
          },
          ThemedViews.createLayoutParams()
        )
        body.addView(
          TextStyles.createStyledText(
            context, "Where the side rail starts. It remembers where you leave it, separately for " +
              "upright and sideways, and snaps to the nearest edge.", TextStyle2.Footnote, style.hintColor
          ).apply {
            setPaddingRelative(
              dpToPixels(context, 4), dpToPixels(context, 8), dpToPixels(context, 4), 0
            )
          },
          ThemedViews.createLayoutParams()
        )

        addSpacer(16)
        val resetGroup = RowGroupView(context)
        // Resetting the position does not call refresh, because none of the rows on this page show
        // the rail's position.
        resetGroup.addRow(
          SettingsRow(
            context, title = "Reset position",
            icon = R.drawable.ic_scan, tint = AccentColor.Blue,
            accessory = ChevronAccessory,
            onClick = { EdgeTabStatus.resetPosition() }
          )
        )
        body.addView(resetGroup, ThemedViews.createLayoutParams())

        addSpacer()
        val askGroup = RowGroupView(
          context, "Show only when I ask",
          "The side rail stays out of sight until you bring it up: add the \"Find Records\" " +
            "tile in Android's Quick Settings editor, use the notification button, or open " +
            "the app from its icon. Sharing text to Quick Capture always works."
        )
        askGroup.addRow(
          SettingsRow(
            context, title = "Show only when I ask",
            subtitle = "Instead of the always-there +",
            icon = R.drawable.ic_lock, tint = AccentColor.Blue,
            accessory = Accessory.ToggleState(options.showOnlyOnRequest) { on ->
              applyChange { it.copy(showOnlyOnRequest = on) }
            }
          )
        )
        body.addView(askGroup, ThemedViews.createLayoutParams())

        addSpacer()
        val railGroup = RowGroupView(
          context, null, "Switches the side rail off completely until you turn it on here."
        )
        // The settings are read again here, rather than reusing current, so the switch reflects
        // the latest stored state.
        val latest = AppSettings.settings
        // The switch is on only when the buttonEnabled preference (default true) is set and the
        // rail is not hidden, either until a later time or indefinitely.
        val railOn = AiSettings.sp.getBoolean("buttonEnabled", true) &&
          latest.bubbleHiddenUntil <= now && !latest.bubble.hiddenIndefinitely
        railGroup.addRow(
          SettingsRow(
            context, title = "Show side rail",
            icon = R.drawable.ic_plus, tint = AccentColor.Purple,
            accessory = Accessory.ToggleState(railOn) { on ->
              OverlayUtils.setRailEnabled(context, on)
              // The page rebuilds after the change so the hide group and this switch show the new
              // state.
              refresh()
            }
          )
        )
        body.addView(railGroup, ThemedViews.createLayoutParams())

        addSpacer()
        body.addView(
          ToneBanner(
            context, Tone.Info, "Why no list of apps?",
            "To know which app is open, Android requires a special \"usage access\" permission. " +
              "Apps with it are often blocked by Google Play Protect on sideloaded installs, so " +
              "Quick Capture does not ask for it. Fullscreen, sideways and sound cover video, " +
              "games and the camera."
          ), ThemedViews.createLayoutParams()
        )
      }

      // The share page: Export fills the box, and the two import buttons read it back through
      // value.
      1 -> {
        body.removeAllViews()
        addSubhead("Copy your rules as text, or paste rules from a colleague and add them.")

        val area = EditText(context).apply {
          hint = "Export fills this box. Paste rules here and tap Import."
          // The box takes plain multi-line text with no suggestions, so pasted JSON is not changed
          // by autocorrect.
          inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
          minLines = 6
          gravity = Gravity.TOP
          setTextColor(style.textColor)
          setHintTextColor(style.hintColor)
          background = ThemedViews.createDefaultRoundedDrawable(context, style.surfaceColor, 6, style.borderColor)
          setPadding(dpToPixels(context, 12), dpToPixels(context, 10), dpToPixels(context, 12), dpToPixels(context, 10))
        }
        // Stored in value so that importRules and pasteInto can find the box later.
        value = area
        body.addView(area, ThemedViews.createLayoutParams())
        val result = TextStyles.createStyledText(
          context, "",
          TextStyle2.Footnote, style.hintColor
        )
        body.addView(
          result, ThemedViews.createLayoutParams().apply {
            topMargin = dpToPixels(context, 8)
          })
        // The empty footnote becomes the place where importRules writes its messages.
        exampleView = result

        body.addView(
          ButtonFactory.secondaryLabelButton(context, "Export (copy)", null) {
            // Export serializes the rules that are currently saved and indents the JSON by two
            // spaces.
            area.setText(SmartRules.rulesToJson((state as RuleValidator).loadRules()).toString(2))
          },
          ThemedViews.createLayoutParams().apply { topMargin = dpToPixels(context, 12) })
        body.addView(
          ButtonFactory.secondaryLabelButton(context, "Import, add", null) { importRules(true) },
          ThemedViews.createLayoutParams().apply { topMargin = dpToPixels(context, 8) })
        body.addView(
          ButtonFactory.secondaryLabelButton(context, "Import, replace", null) { importRules(false) },
          ThemedViews.createLayoutParams().apply { topMargin = dpToPixels(context, 8) })
      }

      else -> {
        // Page 2 reloads the rules into value on every refresh, so the list below always shows
        // saved data.
        val smart = state as RuleValidator
        value = smart.loadRules()
        body.removeAllViews()
        // Read once to draw the initial switch states. Each callback reloads the preferences
        // before changing them.
        val prefs = smart.runner.loadPrefs()

        body.addView(
          makeToggleRow("Checks before saving", "All", prefs.quality) { on ->
            saveChecks(smart.runner.loadPrefs().copy(quality = on))
            refresh()
          },
          ThemedViews.createLayoutParams()
        )

        val checkGroup = RowGroupView(context)
        // Each check kind comes as a key, a label and a hint. A key that is missing from
        // prefs.checks counts as on, because only an explicit false turns it off.
        for ((key, label, hint) in ContactReviewer.checkKinds) {
          val row = SettingsRow(
            context, title = label, subtitle = hint,
            accessory = Accessory.ToggleState(prefs.checks[key] != false) { on ->
              val latest = smart.runner.loadPrefs()
              // The latest preferences are reloaded and only this one key is merged in, so changes
              // saved after the page was built are kept. The example text is updated without a
              // full rebuild.
              saveChecks(latest.copy(checks = latest.checks + (key to on)))
              updateExample()
            }
          )
          // The rows are dimmed while checks are switched off, but their toggles still respond.
          row.alpha = if (prefs.quality) 1f else 0.5f
          checkGroup.addRow(row)
        }

        // The resolved code is used only as the hint for the Automatic option.
        val resolved = smart.resolveInfo()
        // An empty code means Automatic; the other entries pair a calling code with its label.
        var codes = listOf(
          "" to "Automatic", "91" to "+91 India", "1" to "+1 USA, Canada", "44" to "+44 UK",
          "971" to "+971 UAE", "61" to "+61 Australia", "65" to "+65 Singapore", "49" to "+49 Germany"
        )
        val saved = prefs.callingCode
        // A saved code that is not in the list gets its own entry.
        if (saved.isNotEmpty() && codes.none { it.first == saved }) codes = codes + (saved to "+$saved")
        // A val copy, so the chip callback uses the same list that built the labels.
        val shown = codes
        // If no entry matches, the index falls back to 0. An empty saved code matches the first
        // entry, so Automatic is selected.
        checkGroup.addRow(
          ChipFactory.buildChip(
            context, "Calling code", shown.map { it.second },
            shown.indexOfFirst { it.first == saved }.coerceAtLeast(0),
            if (saved.isEmpty()) "Automatic: +" + resolved.code else null,
            R.drawable.ic_phone, AccentColor.Green
          ) { index ->
            saveChecks(smart.runner.loadPrefs().copy(callingCode = shown[index].first))
            refresh()
          }
        )
        body.addView(checkGroup, ThemedViews.createLayoutParams())

        val example = TextStyles.createStyledText(
          context, "",
          TextStyle2.Footnote, style.hintColor
        )
        example.setPaddingRelative(
          dpToPixels(context, 16), dpToPixels(context, 8), dpToPixels(context, 16), 0
        )
        // This must be set before updateExample runs, because updateExample reads exampleView with
        // a non-null assertion.
        exampleView = example
        body.addView(exampleView!!, ThemedViews.createLayoutParams())
        updateExample()

        addSpacer(20)
        body.addView(
          makeToggleRow("Rules", "On", prefs.rules) { on ->
            saveChecks(smart.runner.loadPrefs().copy(rules = on))
            refresh()
          },
          ThemedViews.createLayoutParams()
        )
        body.addView(
          TextStyles.createStyledText(
            context,
            "A rule fills in values for you when the source or the words match. Every " +
              "value a rule sets is shaded and can be undone.", TextStyle2.Footnote, style.hintColor
          ).apply {
            setPaddingRelative(
              dpToPixels(context, 4), 0, dpToPixels(context, 4), dpToPixels(context, 8)
            )
          },
          ThemedViews.createLayoutParams())

        val starts = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val templates = SmartRules.BUILT_IN_RULES
        // Position 0 is the "Choose..." prompt, so a pick at index i adds template i - 1, and
        // picking 0 does nothing.
        starts.addView(
          DropdownField(
            context, "Add a ready-made rule",
            listOf("Choose...") + templates.map { it.title },
            0
          ) { index ->
            if (index > 0) saveRules("Rule added", ArrayList(smart.loadRules() + templates[index - 1].rule))
          },
          LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPixels(context, 48)).apply {
            marginEnd = dpToPixels(context, 8)
          })
        starts.addView(
          DropdownField(context, "New", listOf("Empty rule"), 0) { index -> RuleEditHandler(this@AssistSettingsPage, 2).apply(index) },
          LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPixels(context, 48)))
        // The two pickers sit in a horizontal scroller with no scroll bar, so they can scroll
        // sideways on narrow screens.
        body.addView(
          HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(starts)
          },
          ThemedViews.createLayoutParams().apply {
            bottomMargin = dpToPixels(context, 8)
          })

        // This is the list loaded into value at the start of this branch.
        @Suppress("UNCHECKED_CAST")
        val rules = value as List<SmartRule>
        if (rules.isEmpty()) {
          body.addView(
            ToneLayout(context).apply {
              addView(
                TextStyles.createStyledText(
                  context, "No rules yet. Add a ready-made one above.",
                  TextStyle2.Subhead, style.hintColor
                )
              )
            }, ThemedViews.createLayoutParams())
        } else {
          val ruleGroup = RowGroupView(context)
          rules.forEachIndexed { index, rule ->
            val toggle = CheckBoxView2(context)
            toggle.isChecked = rule.enabled
            toggle.contentDescription = rule.name + ": on or off"
            // Toggling reloads the saved rules and flips only the rule with a matching id.
            // saveRules then validates the list and refreshes the page.
            toggle.setOnCheckedChangeListener { _, isChecked ->
              saveRules(
                if (isChecked) "Rule on" else "Rule off",
                ArrayList(smart.loadRules().map { if (it.id == rule.id) it.copy(enabled = isChecked) else it })
              )
            }

            val condition = rule.conditions
            // Each keyword list is cut to its first three words, and only anyKeywords marks the
            // cut with "...". For example, five words give "words: a, b, c...". With no conditions
            // at all, the text is "always".
            val whenParts = buildList {
              if (condition.types.isNotEmpty()) {
                add("for " + condition.types.joinToString(", ") { OdooActivityHelper.displayName(it) })
              }
              if (condition.sources.isNotEmpty()) {
                add("from " + condition.sources.joinToString(", "))
              }
              if (condition.anyKeywords.isNotEmpty()) {
                add(
                  "words: " + condition.anyKeywords.take(3).joinToString(", ") +
                    (if (condition.anyKeywords.size > 3) "..." else "")
                )
              }
              if (condition.allKeywords.isNotEmpty()) {
                add("all of: " + condition.allKeywords.take(3).joinToString(", "))
              }
              if (condition.noneKeywords.isNotEmpty()) {
                add("none of: " + condition.noneKeywords.take(3).joinToString(", "))
              }
            }.ifEmpty { listOf("always") }
            val whenText = whenParts.joinToString("; ")

            val action = rule.action
            val thenParts = buildList {
              if (action.priority.isNotEmpty()) add("priority " + action.priority)
              for ((key, setValue) in action.setValues) add(key + " = " + setValue)
              if (action.tagNames.isNotEmpty()) add("tag " + action.tagNames.joinToString(", "))
              val followUp = action.followUp
              if (followUp != null) {
                var type = followUp.activityType
                if (type.isEmpty()) type = "activity"
                val days = followUp.days
                // An empty activity type is shown as "activity". For example, days = 1 gives "in 1
                // day", and days = 3 gives "in 3 days".
                add("follow-up " + type.lowercase() + " in " + days + " day" + (if (days == 1) "" else "s"))
              }
              if (action.note.isNotEmpty()) add("adds a note")
              if (action.suggestCreate.isNotEmpty()) {
                // The label comes from ModelMetadata, using the current app settings, and is shown
                // in lower case.
                add("suggests " + ModelMetadata.labelFor(action.suggestCreate, AppSettings.settings).lowercase())
              }
            }
            var thenText = thenParts.joinToString(", ")
            // A rule with no actions is described as doing "nothing".
            if (thenText.isEmpty()) thenText = "nothing"

            val row = SettingsRow(
              context, title = rule.name, subtitle = "When: " + whenText + "\nThen: " + thenText,
              accessory = ViewState(toggle),
              onClick = ItemMenuAction(this@AssistSettingsPage, rule, index)
            )
            // Disabled rules stay in the list but are shown faded.
            row.alpha = if (rule.enabled) 1f else 0.6f
            ruleGroup.addRow(row)
          }
          body.addView(ruleGroup, ThemedViews.createLayoutParams())
        }

        addSpacer(20)
        val advanced = RowGroupView(context, "Advanced")
        advanced.addRow(
          SettingsRow(
            context, title = "Share rules",
            subtitle = "Copy the rules as text, or paste rules from a colleague",
            icon = R.drawable.ic_sliders, tint = AccentColor.Gray,
            accessory = ChevronAccessory,
            onClick = { host.navigateTo(AssistSettingsPage(smart, 1)) }
          )
        )
        body.addView(advanced, ThemedViews.createLayoutParams())
      }
    }
  }

  /** Steps the bubble to the next size, after the largest back to the smallest. */
  fun resize() = applyChange { it.copy(size = BubbleSize.values()[(it.size.ordinal + 1) % BubbleSize.values().size]) }

  /** Hands the clipboard's text and the import box (page 1) to [paste]; nothing without either. */
  fun pasteInto(paste: (EditText, String) -> Unit) {
    val clipboard = context.getSystemService(android.content.ClipboardManager::class.java)
    // Only the first clip item is used, converted to text. An empty or missing clip gives null.
    val text = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
    // Only page 1 keeps an EditText in value, so on the other pages box is null and paste is never
    // called.
    val box = value as? EditText
    if (text != null && box != null) paste(box, text)
  }

  /**
   * The transform gets the current bubble options, and its result replaces them within the stored
   * settings.
   */
  fun applyChange(change: (BubbleOptions) -> BubbleOptions) {
    AppSettings.updateSettings { s -> (s as SettingsData).copy(bubble = change(s.bubble)) }
    // The running service, if there is one, redraws the button after the new options are stored.
    // The page then rebuilds from the stored values.
    OverlayService.instance?.refreshButton()
    refresh()
  }

  /** [applyChange] for a settings control's transform of the options (SettingsCallback). */
  fun update(change: (Any?) -> Any?) = applyChange { change(it) as BubbleOptions }

  /** Why the rail did not come up the last time it was turned on; null once it did. */
  var pendingRequest: FailureKind? = null

  /**
   * The title takes all the free width because of its weight of 1, so the label and the checkbox
   * stay at the end of the row. The title is also marked as an accessibility heading.
   */
  fun makeToggleRow(title: String, label: String, on: Boolean, onChange: (Boolean) -> Unit): LinearLayout {
    val row = LinearLayout(context)
    row.orientation = LinearLayout.HORIZONTAL
    row.gravity = Gravity.CENTER_VERTICAL
    row.setPaddingRelative(dpToPixels(context, 4), 0, dpToPixels(context, 4), dpToPixels(context, 8))
    val heading = TextStyles.createStyledText(context, title, TextStyle2.Title3, style.textColor)
    ViewCompat.setAccessibilityHeading(heading, true)
    row.addView(heading, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
    val labelView = TextStyles.createStyledText(context, label, TextStyle2.Subhead, style.hintColor)
    val labelParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )
    labelParams.marginEnd = dpToPixels(context, 8)
    row.addView(labelView, labelParams)
    val toggle = CheckBoxView2(context)
    toggle.isChecked = on
    toggle.contentDescription = "$title: $label"
    toggle.setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
    row.addView(toggle)
    return row
  }

  /**
   * Reads the import box and parses it as a JSON object or else a JSON array, then replaces or
   * extends the saved rules. The outcome is shown in exampleView.
   */
  fun importRules(add: Boolean) {
    val smart = state as RuleValidator
    // The text is read from the box that page 1 stored in value.
    val text = (value as EditText?)?.text.toString()
    val existing = smart.loadRules()
    val result: Validated = run {
      val parsed: Any = try {
        JSONObject(text.trim())
      } catch (e: Exception) {
        try {
          JSONArray(text.trim())
        } catch (e1: Exception) {
          // This return leaves only the run block. The existing rules are kept, with one message.
          return@run Validated(existing, listOf("This is not a valid rules file."))
        }
      }
      val incoming = SmartRules.parseRules(parsed)
      // If the parse produced errors and no usable rules, nothing changes and the errors are
      // shown.
      if (incoming.rules.isEmpty() && incoming.errors.isNotEmpty()) {
        Validated(existing, incoming.errors)
      } else if (!add) {
        // Replace mode keeps at most the first 100 imported rules.
        Validated(incoming.rules.take(100), incoming.errors)
      } else {
        // When adding, an imported rule whose id is already taken gets a fresh id.
        val seen = existing.map { it.id }.toMutableSet()
        val added = incoming.rules.map { rule ->
          if (!seen.add(rule.id)) {
            // The new id is also added to seen, so later duplicates within the same import get
            // their own ids. For example, with existing ids {a} and incoming ids [a, b, b], the
            // first a and the second b are given new ids.
            rule.copy(id = SmartRules.randomId()).also { seen.add(it.id) }
          } else rule
        }
        // Imported rules are added after the existing ones, so when the total goes over the cap,
        // the imported rules are the ones cut. For example, 98 existing plus 5 imported makes 103;
        // the first 100 are kept and a note is added.
        val merged = existing + added
        Validated(
          merged.take(100),
          incoming.errors + if (merged.size > 100)
            listOf("At most 100 rules are allowed; the rest was left out.") else emptyList()
        )
      }
    }
    val rules = result.rules
    val notes = result.errors
    if (rules.isEmpty() && notes.isNotEmpty()) {
      exampleView?.text = notes.take(3).joinToString(" ")
    } else {
      // The rules are passed to OdooSyncHelper.parseRules together with the runner. A non-empty
      // result is shown as up to three problems; an empty result is reported as success.
      val problems = OdooSyncHelper.parseRules(smart.runner, rules)
      if (problems.isNotEmpty()) {
        exampleView?.text = problems.take(3).joinToString(" ")
      } else {
        // The count is read back from the store after the import, with "rule" made plural unless
        // it is exactly 1. Up to three parse notes are added after it.
        exampleView?.text = "${smart.loadRules().size} rule${if (smart.loadRules().size == 1) "" else "s"} now." +
          if (notes.isNotEmpty()) " Notes: " + notes.take(3).joinToString(" ") else ""
      }
    }
  }

  /** The state under the getter RuleEditHandler calls. */
  fun getState(): Any = state

  /** The page's rules and [saveRules] under the names IconOverrides' rule save uses. */
  val rules: List<SmartRule> get() = (state as RuleValidator).loadRules()
  fun update(message: String, rules: List<SmartRule>) = saveRules(message, ArrayList(rules))

  /** saveRules under the name the rule list's actions (add, move) call. */
  fun showImportResult(message: String, rules: List<SmartRule>) = saveRules(message, ArrayList(rules))

  /**
   * OdooSyncHelper.parseRules returns a list of problems. If any are returned, the first two are
   * shown in the host title and the page is not rebuilt.
   */
  fun saveRules(message: String, rules: ArrayList<SmartRule>) {
    val problems = OdooSyncHelper.parseRules((state as RuleValidator).runner, rules)
    if (problems.isNotEmpty()) {
      host.setTitle(problems.take(2).joinToString(" "))
      return
    }
    host.setTitle(message)
    // On success the page is rebuilt, so the list shows the rules as they are now stored.
    refresh()
  }

  /**
   * Builds the example from stored preferences. It may only be called after page 2's refresh has
   * set exampleView.
   */
  fun updateExample() {
    val smart = state as RuleValidator
    val prefs = smart.runner.loadPrefs()
    val checks = prefs.checks
    val code = smart.resolveInfo().code
    val example = exampleView!!
    // The cases are checked in order. Checks switched off always wins; next the phone check, where
    // a missing key counts as on; then the email check; and finally a general line.
    example.text = when {
      !prefs.quality -> "Checks are off: nothing is looked at before saving."
      // Calling code 91 uses an Indian sample number; any other code, including an empty one, uses
      // the ten-digit sample with that code.
      checks["phone"] != false -> if (code == "91")
        "Example: 98250 12345 becomes " + PhoneParser.formatNumber("91", "9825012345")
      else "Example: 555 123 4567 becomes " + PhoneParser.formatNumber(code, "5551234567")
      checks["email"] != false -> "Example: name@gmial.com is offered as name@gmail.com"
      else -> "Example: only the switched-on checks run before saving."
    }
  }

  fun saveChecks(prefs: SmartPrefs) {
    val runner = (state as RuleValidator).runner
    // Values pass through PrefsNormalizer before they are written, so only normalized values are
    // stored.
    val clean = PrefsNormalizer.normalize(prefs.quality, prefs.checks, prefs.callingCode, prefs.rules)
    // The document carries v = 1 along with the four settings, and the checks are stored as a
    // nested object mapping each key to a boolean.
    val json = JSONObject()
      .put("v", 1)
      .put("quality", clean.quality)
      .put("rules", clean.rules)
      .put("callingCode", clean.callingCode)
    // Each check key becomes a boolean field of the nested object.
    val checks = JSONObject()
    for ((key, on) in clean.checks) {
      checks.put(key, on)
    }
    (runner.target as OdooAdapter).putPreference("prefs", json.put("checks", checks).toString())
  }

  /**
   * OverlayUtils.enableBubble reports a gap through its callback, which stores it in value for
   * page 0's banner and refreshes. The page also refreshes right away, without waiting for the
   * callback.
   */
  fun refreshOnPermissionChange() {
    OverlayUtils.enableBubble(context) { gap ->
      value = gap
      refresh()
    }
    refresh()
  }

  /**
   * Page 0 removes the same listener instance it added in onShow. The other pages use the default
   * behavior.
   */
  override fun onHide() {
    when (pageKind) {
      0 -> {
        @Suppress("UNCHECKED_CAST")
        EdgeTabStatus.listeners.remove(state as () -> Unit)
      }
      else -> super.onHide()
    }
  }

  /**
   * Page 0 runs the default show and then subscribes, so later changes to the rail status trigger
   * refresh.
   */
  override fun onShow() {
    when (pageKind) {
      0 -> {
        super.onShow()
        @Suppress("UNCHECKED_CAST")
        EdgeTabStatus.listeners.add(state as () -> Unit)
      }
      else -> super.onShow()
    }
  }
}
