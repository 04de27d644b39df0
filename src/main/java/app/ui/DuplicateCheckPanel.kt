/*
 * Builds one of two views into a vertical container, depending on which constructor runs. The
 * first builds a card of already existing matches with note, new and update choices. The second
 * builds a record form whose optional fields collapse behind a toggle. The fields are shared by
 * both modes but hold different types in each. So rebuild and updateFormView suit only the first
 * constructor, and updateVisibility, collectValues and the accessors suit only the second. In form
 * mode each schema field becomes a view stored by key, and updateVisibility decides which fields
 * show and which keyboard action each text input gets.
 */
package app.ui

import androidx.core.view.ViewCompat
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.ActionRunnable2
import app.calls.AssistUtils
import app.calls.ChoiceAction
import app.calls.FlowLayout
import app.calls.OwnerAction
import app.calls.PanelCallback
import app.capture.model.DupeChoice
import app.capture.model.DupeMatch
import app.capture.model.FieldKind
import app.capture.model.FormMode
import app.capture.model.FormSchema
import app.capture.model.RecordSelection
import app.company.CompanyScopes
import app.companies.CompanyChips
import app.text2.StringUtils
import app.ui.TextFormField as SelectFormField
import app.ui.TextInputField as TextFormField
import app.ui3.FieldGroup
import app.ui3.ToneLayout as SectionCard
import app.ui3.TextStyles
import app.ui3.TextViews
import app.ui3.ThemedViews
import app.ui3.Tone
import app.util.DesignSettings
import app.util.FieldLists
import app.util.Icons
import app.view.Layouts
import com.synoria.capture.R
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import java.util.LinkedHashMap

/**
 * Builds either the warning panel for records that already exist in Odoo,
 * or a record form whose optional fields can be shown and hidden.
 */
class DuplicateCheckPanel {

  /**
   * Starts false. In form mode it lets every field show, and in duplicate mode it makes rebuild
   * append the update form; a change takes effect only at the next updateVisibility or rebuild.
   */
  var expanded = false
  val context: Context
  /**
   * Holds the CoroutineScope in duplicate mode and the FormSchema in form mode.
   */
  val scope: Any
  /**
   * Holds a CaptureEnv in duplicate mode and a possibly null FieldEnv in form mode.
   */
  val env: Any?
  val container: LinearLayout
  /**
   * Holds the RecordSelection with its matches in duplicate mode, and in form mode a LinkedHashMap
   * of field views by key in schema order.
   */
  val fieldMap: Any
  /**
   * Holds a Pair whose first element goes to the update form as a String in duplicate mode, and in
   * form mode the FieldGroup for fields whose spec is not readOnly.
   */
  val requiredGroup: Any
  /**
   * In form mode this is the group for readOnly fields, the only fields that can be hidden.
   */
  val optionalGroup: Any
  /**
   * In form mode this is a vertical box, gone at first, that wraps optionalGroup.
   */
  val moreFieldsBox: Any
  /**
   * In form mode these are keys that stay visible while collapsed. The set starts empty, and a new
   * value takes effect at the next updateVisibility.
   */
  @JvmField
  var pinnedKeys: Any
  /**
   * Holds the lazily built UpdateForm in duplicate mode and the toggle in form mode. In form mode
   * it stays null when no field is readOnly, hence the safe calls in updateVisibility.
   */
  var toggleView: Any? = null

  /**
   * Duplicate mode stores the arguments in the shared fields and draws the card at once through
   * rebuild.
   */
  constructor(
    ctx: ContextThemeWrapper,
    scope: CoroutineScope,
    e: CaptureEnv,
    f: RecordSelection,
    g: Pair<*, *>,
    h: ResolveCallback,
    i: PickCallback,
    j: ResolveCallback,
  ) {
    context = ctx
    this.scope = scope
    env = e
    fieldMap = f
    requiredGroup = g
    optionalGroup = h
    moreFieldsBox = i
    pinnedKeys = j
    this.container = Layouts.linear(ctx, 1)
    rebuild()
  }

  /**
   * Form mode builds one view per schema field and sorts each into a group. It adds the toggle and
   * hidden box only if some field is readOnly, then runs the first visibility pass.
   */
  constructor(context: Context, type: FormSchema, env: FieldEnv?) {
    this.context = context
    scope = type
    this.env = env
    container = AssistUtils.newVerticalLayout(context, 1)

    val map = LinkedHashMap<String, FormField>()
    fieldMap = map

    val required = FieldGroup(context, null)
    requiredGroup = required
    val optional = FieldGroup(context, null)
    optionalGroup = optional
    val more = LinearLayout(context)
    more.orientation = 1
    more.visibility = 8
    moreFieldsBox = more
    pinnedKeys = emptySet<String>()

    for (f in type.fields) {
      // The view is chosen by the type's slot (formSlot below: 0-4 and 12 text, 5 selection, 6 and
      // 7 one or many records, 8 date, 9 date and time, 10 checkbox, 11 a record of a chosen type,
      // which no kind uses).
      val view: FormField = when (f.type.formSlot) {
        0, 1, 2, 3, 4, 12 -> TextFormField(this.context, f)
        5 -> SelectFormField(this.context, f)
        // env is cast to a non-null FieldEnv here, so a schema with record fields needs a non-null
        // env or the cast throws.
        6 -> SearchFieldView(this.context, f, this.env as FieldEnv, false, f.model)
        7 -> SearchFieldView(this.context, f, this.env as FieldEnv, true, f.model)
        8 -> DueDateField(this.context, f)
        9 -> DateTimeField2(this.context, f)
        10 -> CheckboxField(this.context, f)
        11 -> PhoneLookupPanel(this.context, f, this.env as FieldEnv)
        else -> throw NoWhenBranchMatchedException()
      }
      // A repeated key keeps only the later view in the map, though both views stay in their
      // groups.
      map[f.key] = view
      ((if (f.readOnly) optionalGroup else requiredGroup) as FieldGroup).add(view.view)
      view.onChange = OwnerAction(14, this)
    }
    val outer = container
    outer.addView(requiredGroup as FieldGroup)
    // Without any readOnly field there is no toggle or box, every field passes the visibility
    // test, and toggleView stays null.
    val hasMore = (scope as FormSchema).fields.any { it.readOnly }
    if (hasMore) {
      (moreFieldsBox as LinearLayout).addView(optionalGroup as FieldGroup)
      val toggle = ThemedViews.createTextAction(this.context, "More fields", {})
      toggleView = toggle
      toggle.minimumHeight =
        Layouts.dimension(this.context, 1, AssistUtils.toFloat(48, this.context, "ctx")).toInt()
      toggle.setOnClickListener(ActionRunnable2(this, 8, toggle))
      val params = LinearLayout.LayoutParams(-2, -2)
      params.topMargin =
        Layouts.dimension(this.context, 1, AssistUtils.toFloat(8, this.context, "ctx")).toInt()
      outer.addView(toggle, params)
      outer.addView(moreFieldsBox as LinearLayout)
    }
    // This runs last so the first pass sees the finished layout, hides empty optional fields, sets
    // the toggle text and sets the keyboard actions.
    updateVisibility()
  }

  /** Returns the update form, creating it on first use and detaching it from its old parent. */
  fun updateFormView(): LinearLayout {
    // The first element of this Pair must be a String, or the cast in the call below throws.
    val pair = requiredGroup as Pair<*, *>
    var form = toggleView as UpdateForm?
    if (form == null) {
      form = UpdateForm(
        context,
        scope as CoroutineScope,
        env as CaptureEnv,
        FormMode.UPDATE,
        FieldLists.forModel(pair),
        pair.first as String,
        true,
        PanelCallback(25, this),
        128,
      )
      toggleView = form
      form.build()
    }
    // rebuild clears the container, but the root still has its old card as parent; without
    // detaching, Android throws IllegalStateException when the root is added again.
    val root = form.root
    (root.parent as? ViewGroup)?.removeView(root)
    Spacing.margins(root, context, 6)
    return root
  }

  /** Shows or hides each field and updates the toggle and keyboard actions. */
  fun updateVisibility() {
    val toggle = toggleView as TextView?
    val fields = fieldMap as LinkedHashMap<String, FormField>
    for ((key, field) in fields) {
      val spec = field.spec
      // A field is pinned when its spec is required or its key is in pinnedKeys.
      val pinned = spec.required || (pinnedKeys as Set<*>).contains(key)
      // A value equal to the field's default counts as no value, so an untouched default does not
      // keep an optional field open.
      val hasValue = !(field.isEmpty() || field.isDefault())
      // Any single reason shows a field. For example, an empty, unedited, valid readOnly field
      // with expanded false gets View.GONE (8).
      val shown =
        (expanded || !spec.readOnly || pinned || field.edited || field.invalid || hasValue)
      field.view.visibility = if (shown) 0 else 8
    }
    val more = moreFieldsBox as LinearLayout
    // The box stays gone unless some readOnly field is visible, so collapsing with no pinned or
    // filled optional field leaves only the toggle.
    val optionalShown = fields.values.any { it.spec.readOnly && it.view.visibility == 0 }
    more.visibility = if (optionalShown) 0 else 8
    toggle?.text = if (expanded) "Fewer fields" else "More fields"
    toggle?.contentDescription = if (expanded) {
      "Fewer fields. Required, edited and invalid fields stay visible."
    } else {
      "All fields. Show optional fields."
    }
    (requiredGroup as FieldGroup).refresh()
    (optionalGroup as FieldGroup).refresh()

    // The last visible text field gets "done" (6), the others "next" (5).
    val shownFields = fields.values.filter { it.view.visibility == 0 }
    val textFields = shownFields.filterIsInstance<TextFormField>()
    // The last text field gets done only if it is also the last visible field of any kind; with a
    // date field visible after it, every text field gets next.
    textFields.forEachIndexed { index, field ->
      val isLast = index == textFields.lastIndex &&
        fields.values.last { it.view.visibility == 0 } === field
      val input = field.input
      // The low byte (0xff) holds the action and the other flags are kept, so 0x10000005 becomes
      // 0x10000006 for the last field.
      val options = (if (isLast) 6 else 5) or (input.imeOptions and 0xff.inv())
      // TEXT fields keep their own imeOptions, and the value is written only when it differs.
      if (options != input.imeOptions && field.spec.type != FieldKind.TEXT) {
        input.imeOptions = options
      }
    }
  }

  /** Rebuilds the duplicate warning with the matches and the available choices. */
  fun rebuild() {
    // A chip is selected when the selection holds this choice and, except for NEW, its matchId
    // equals the match's id. Chips always get the first match, so UPDATE chosen for the second
    // match leaves the update chip unselected.
    fun addChoice(match: DupeMatch, row: FlowLayout, label: String, choice: DupeChoice) {
      val selection = fieldMap as RecordSelection
      val selected = selection.choice == choice &&
        (choice == DupeChoice.NEW || selection.matchId == match.id)
      row.addView(ThemedViews.createChoice(context, label, selected, ChoiceAction(this, choice, match, 12)))
    }

    // The container is cleared first, so repeated calls replace the content instead of stacking
    // views.
    container.removeAllViews()
    val colors = DesignSettings.colors(context)
    val matches = (fieldMap as RecordSelection).matches
    // With no matches, only the Add to existing action is shown, plus the update form when
    // expanded; no warning card is built.
    if (matches.isEmpty()) {
      val layout = LinearLayout(context)
      layout.orientation = 1
      layout.addView(
        ThemedViews.createTextAction(context, "Add to existing", OwnerAction(12, this)),
        LinearLayout.LayoutParams(-2, -2),
      )
      if (expanded) {
        layout.addView(updateFormView())
      }
      container.addView(layout)
      return
    }
    val card: ViewGroup = SectionCard(context, Tone.Warning, 16)
    val header = LinearLayout(context)
    header.orientation = 0
    header.gravity = 16
    val icon = Icons.create(context, R.drawable.ic_warning, colors.warning, 22)
    val params = LinearLayout.LayoutParams(Spacing.px(context, 22), Spacing.px(context, 22))
    params.marginEnd = Spacing.px(context, 10)
    header.addView(icon, params)
    val title = TextViews.create(context, "Already in Odoo", TextStyles.Headline, colors.textPrimary)
    ViewCompat.setAccessibilityHeading(title, true)
    header.addView(title)
    card.addView(header)
    val hint = TextViews.create(
      context,
      "Pick what to do so you do not create the same record twice.",
      TextStyles.Footnote,
      colors.textSecondary,
    )
    Spacing.margins(hint, context, 4)
    card.addView(hint)

    // At most five matches are listed.
    for (match in matches.take(5)) {
      val ctx = context
      val rowColors = DesignSettings.colors(ctx)
      val secondary = rowColors.textSecondary
      val row = AssistUtils.newVerticalLayout(ctx, 1)
      val name = TextViews.create(ctx, match.name, TextStyles.SubheadStrong, rowColors.accent)
      name.minHeight = Layouts.dimension(ctx, 1, 48.toFloat()).toInt()
      name.gravity = 16
      name.isClickable = true
      name.contentDescription = "Open " + match.name + " in Odoo"
      name.setOnClickListener(ActionRunnable2(this, 7, match))
      row.addView(name)
      // Blank parts are dropped: an empty subtitle with tags a and b gives "a, b", and when both
      // are empty no details line is added.
      val details = listOf(match.subtitle, match.tags.joinToString(", "))
        .filter { !it.isBlank() }
        .joinToString("  \u00b7  ")
      if (!details.isBlank()) {
        row.addView(TextViews.create(ctx, details, TextStyles.Footnote, secondary))
      }
      if (match.archived) {
        row.addView(
          TextViews.create(ctx, "Archived record: not suggested automatically", TextStyles.Caption, secondary),
        )
      }
      CompanyChips.addCompanyLabel(row, match.companyId, match.companyName, 8)
      if (match.inOtherCompany) {
        var company = match.companyName
        // A blank company name falls back to the words another company.
        if (company.isBlank()) {
          company = "another company"
        }
        row.addView(
          TextViews.create(
            ctx,
            "Also exists in " + company + ". It is not counted as a duplicate here.",
            TextStyles.Caption,
            secondary,
          ),
        )
      }
      Spacing.margins(row, context, 8)
      card.addView(row)
    }

    // Matches is not empty here because the empty case returned above, and every choice below
    // refers to this first match.
    val first = matches.first()
    val choices = FlowLayout(context, 8, 1)
    addChoice(first, choices, "Add as note to \u201c" + StringUtils.ellipsize(26, first.name) + "\u201d", DupeChoice.NOTE)
    addChoice(first, choices, "Create new anyway", DupeChoice.NEW)
    addChoice(first, choices, "Update \u201c" + StringUtils.ellipsize(20, first.name) + "\u201d\u2026", DupeChoice.UPDATE)
    Spacing.margins(choices, context, 12)
    card.addView(choices)
    card.addView(
      ThemedViews.createTextAction(context, "Not the right record? Pick another one\u2026", OwnerAction(12, this)),
    )
    // The scope action appears only when a current CompanyScopes exists and is enabled.
    // ensureLoaded runs before options are read, and the label names the current mode, which
    // CompanyScopeToggle also receives.
    val companies = CompanyScopes.current?.takeIf { it.isEnabled() }
    if (companies != null) {
      companies.ensureLoaded()
      val all = companies.options.allCompanies
      card.addView(
        ThemedViews.createTextAction(
          context,
          if (all) {
            "Checking all my companies \u00b7 tap for this company only"
          } else {
            "Checking this company only \u00b7 tap for all my companies"
          },
          CompanyScopeToggle(companies, this, all),
        ),
      )
    }
    if (expanded) {
      card.addView(updateFormView())
    }
    container.addView(card)
  }

  /** Collects the values of all fields, typed ones included. */
  fun collectValues(): LinkedHashMap<String, Any?> {
    // This cast holds only in form mode, where fieldMap holds the field views.
    val all = fieldMap as LinkedHashMap<String, FormField>

    // Order follows the schema.
    val values = LinkedHashMap(all.mapValues { it.value.getValue() })

    // A duration in minutes replaces the end time: stop = start + duration.
    if (values.containsKey("_duration")) {
      // The key is removed whenever present, even when its value is not a positive number. For
      // example, start 10:00 with "30" gives stop 10:30, while "0" or "abc" keeps the collected
      // stop.
      val minutes = values.remove("_duration") as? String
      val start = values["start"] as? LocalDateTime
      var stop = values["stop"] as? LocalDateTime
      val mins = minutes?.toLongOrNull()
      if (start != null && mins != null && mins > 0) {
        stop = start.plusMinutes(mins)
      }
      // Without a usable duration, the value the stop field produced stays in the map unchanged.
      if (stop != null) {
        values["stop"] = stop
      }
    }
    return values
  }

  // Form mode, typed as FormWidget reads it.
  /** The field views by key, in schema order. */
  internal val fields: LinkedHashMap<String, FormField> get() = fieldMap as LinkedHashMap<String, FormField>
  /**
   * Like fields, these accessors cast the shared fields to their form-mode types and throw on a
   * duplicate-mode panel.
   */
  val pinned: Set<String> get() = pinnedKeys as Set<String>
  val session: FieldEnv? get() = env as FieldEnv?
  val modelInfo: FormSchema get() = scope as FormSchema
}

/** The field view slot of a type, in the order the form's when was compiled against. */
private val FieldKind.formSlot: Int
  get() = when (this) {
    // Every text-like kind, NUMBER and FLOAT included, maps to 0 and gets a TextFormField; slots
    // 1-4 and 12 are never produced here.
    FieldKind.CHAR, FieldKind.TEXT, FieldKind.EMAIL, FieldKind.PHONE, FieldKind.URL, FieldKind.NUMBER, FieldKind.FLOAT -> 0
    FieldKind.SELECT, FieldKind.SELECTION -> 5
    // M2O and RECORD_REF both map to 6, a single-record SearchFieldView.
    FieldKind.M2O, FieldKind.RECORD_REF -> 6
    FieldKind.M2M -> 7
    FieldKind.DATE -> 8
    FieldKind.DATETIME -> 9
    FieldKind.CHECK, FieldKind.BOOL -> 10
  }
