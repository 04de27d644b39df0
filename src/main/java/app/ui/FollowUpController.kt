/*
 * Runs the follow-up section of the capture screen: a toggle section whose body holds an
 * ActivityEditor for the model string the selector currently returns. Suggestions arrive through
 * onToggle and onSummaryChanged. While no editor is ready, they are kept in pendingDraft and
 * showForm builds one; once it is ready, applyPending submits them to it. buildDraft reads the
 * follow-up back, preferring the live form, then values saved from a replaced form, then the
 * pending suggestion. Every field is typed Any? and cast where it is used, so each cast must match
 * what the view-building constructor stores.
 */
package app.ui

import app.activity3.ActivityDraft
import app.activity3.ActivityType
import android.content.Context
import com.synoria.capture.R
import app.odoo.sync.ContactSource
import outbox.DraftUtils
import kotlinx.coroutines.CoroutineScope
import app.capture.model.FollowUp
import service.ServiceSupplier
import state.ActivityDraftHolder
import app.util.DesignSettings
import app.ui3.AccentColor
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ToggleSectionView
import java.time.LocalDate

class FollowUpController {
  val context: Any?
  val scope: Any?
  val service: Any?
  val chatSource: Any?
  val followUpView: Any?
  var form: Any? = null
  var lastSummary: String? = null
  var suppressSwitch = false
  var switchSeeded = false
  var pendingDraft: Any? = null
  var savedValues: Any? = null

  // Bits 0x100, 0x200 and 0x400 of the mask pick the defaults of the trailing arguments.
  constructor(
    mask: Int,
    name: String,
    phone: String,
    customerText: String,
    chatTitle: String,
    notes: String?,
    scenario: String?,
    pinned: Boolean
  ) : this(
    name,
    phone,
    "",
    customerText,
    "",
    chatTitle,
    notes,
    (mask and 256) == 0 && pinned,
    (mask and 512) == 0,
    if ((mask and 1024) != 0) "" else scenario!!
  )

  constructor(
    name: String,
    phone: String,
    email: String?,
    customerText: String,
    transcript: String,
    chatTitle: String,
    notes: String?,
    pinned: Boolean,
    enabled: Boolean,
    scenario: String
  ) {
    this.lastSummary = name
    this.context = phone
    this.scope = email
    this.service = ""
    this.chatSource = customerText
    this.followUpView = transcript
    this.form = chatTitle
    this.pendingDraft = notes
    this.suppressSwitch = pinned
    this.switchSeeded = enabled
    this.savedValues = scenario
  }

  /**
   * Builds the ToggleSectionView that h() casts followUpView back to, with ResultHandler(this, 0)
   * handling its changes; form stays null until showForm runs.
   */
  constructor(ctx: Context, scope: CoroutineScope, serviceSupplier: ServiceSupplier?, modelSelector: ModelSelector?) {
    this.context = ctx
    this.scope = scope
    this.service = serviceSupplier
    this.chatSource = modelSelector
    val toggle = ToggleSectionView(
      ctx,
      "Follow-up",
      "Pick when with the chips above, or choose the type, date and person here. It shows up in My day.",
      R.drawable.ic_clock,
      AccentColor.Orange,
      false,
      ResultHandler(this, 0)::invoke
    )
    this.followUpView = toggle
    ViewFactory.setMargins(toggle, ctx, 16, null, null, null, 28)
  }

  constructor(
    typeId: String,
    selected: Boolean,
    capturedText: String,
    name: String,
    phone: String?,
    email: String?,
    company: String,
    title: String,
    notes: String?,
    source: ContactSource?,
    shared: Boolean
  ) {
    this.lastSummary = typeId
    this.suppressSwitch = selected
    this.context = capturedText
    this.scope = name
    this.service = phone
    this.chatSource = email
    this.followUpView = company
    this.form = title
    this.pendingDraft = notes
    this.savedValues = source
    this.switchSeeded = shared
  }

  /**
   * Turns a suggestion into an ActivityDraft for the current editor, and does nothing when there
   * is none. The type is the first of the editor's suggestions whose name equals typeName ignoring
   * case, or null when none match. A missing date becomes tomorrow, so a suggestion made on the
   * 10th with no date is due on the 11th.
   */
  fun applyPending(pending: ActivityDraftHolder) {
    val editor = form as ActivityEditor? ?: return
    val typeName = pending.typeName as String?
    var matching: ActivityType? = null
    if (typeName != null) {
      editor.suggestions.forEach { s ->
        if (s.name.equals(typeName, ignoreCase = true) && matching == null) matching = s
      }
    }
    val summary = pending.summary as String
    val date = pending.date as LocalDate? ?: LocalDate.now().plusDays(1L)
    editor.submit(ActivityDraft("", summary, date, matching))
  }

  fun showForm() {
    val h = h()
    val s = (chatSource as ModelSelector).invoke() as String?
    val ctx = context as Context
    // A null model means there is nothing to attach the follow-up to yet, so the body shows a hint
    // instead of a form.
    if (s == null) {
      h.body.removeAllViews()
      h.body.addView(
        TextStyles.createStyledText(
          ctx,
          "Choose what you are saving first.",
          TextStyle2.Footnote,
          DesignSettings.getThemeColorsFor(ctx).secondaryText
        )
      )
      return
    }
    // An existing editor for the same model is kept, so repeated calls do not reload it.
    if (form as ActivityEditor? != null && lastSummary == s) return
    // Values typed into a ready editor are kept, so the new editor starts from them (initial) and
    // buildDraft can still return them while it loads.
    val previous = form as ActivityEditor?
    savedValues = if (previous != null && previous.ready) previous.buildValues() else null
    (form as ActivityEditor?)?.run {
      // loading is the flag the editor's cancelled property delegates to, and it is raised on the
      // replaced editor; inside run, form is that editor's FormWidget, not this class's field.
      loading = true
      form?.dispose()
    }
    h.body.removeAllViews()
    // lastSummary holds the model string, not a summary; the early return above compares against
    // it.
    lastSummary = s
    val editor = ActivityEditor(
      context = ctx,
      scope = scope as CoroutineScope,
      service = service as ServiceSupplier?,
      model = s,
      mode = 0,
      json = null,
      source = null,
      initial = savedValues as FollowUp?,
      onDone = PendingTaskRunner(this, 0),
      onChanged = ResultHandler(this, 1)::invoke
    )
    form = editor
    h.body.addView(editor.container)
    // Until this editor is ready, onToggle and onSummaryChanged keep routing suggestions to
    // pendingDraft.
    editor.reload()
  }

  /**
   * Returns null whenever the switch is off. From a ready form, a blank summary becomes "Follow
   * up" and the due date is resolved. Otherwise saved values win over the pending suggestion,
   * whose missing date defaults to tomorrow and is formatted with DraftUtils.DATE_FORMAT.
   */
  fun buildDraft(): FollowUp? {
    if (!h().switch.isChecked) return null
    val editor = form as ActivityEditor?
    if (editor != null && editor.ready) {
      var values = editor.buildValues()
      if (values.summary.isBlank()) {
        values = values.copy(summary = "Follow up")
      }
      return values.copy(dueDate = values.resolveDueDate())
    }
    val saved = savedValues as FollowUp?
    if (saved != null) return saved
    val pending = pendingDraft as ActivityDraftHolder? ?: return null
    val pendingSummary = pending.summary as String
    val summary = if (pendingSummary.isBlank()) "Follow up" else pendingSummary
    val dueDateLabel = pending.date as LocalDate? ?: LocalDate.now().plusDays(1L)
    return FollowUp(
      summary = summary,
      dueDate = dueDateLabel.format(DraftUtils.DATE_FORMAT),
      activityType = null,
      assignee = null,
      note = ""
    )
  }

  /**
   * suppressSwitch is raised only while the switch is set from code, and finally resets it even if
   * that throws. switchSeeded records that the switch has been set at least once, which stops
   * onSummaryChanged from forcing it off.
   */
  fun onToggle(enabled: Boolean, summary: String, date: LocalDate?, typeName: String?) {
    suppressSwitch = true
    try {
      h().switch.isChecked = enabled
    } finally {
      suppressSwitch = false
    }
    switchSeeded = true
    if (!enabled) return
    val pending = ActivityDraftHolder(summary, typeName, date)
    val editor = form as ActivityEditor?
    if (editor != null && editor.ready) {
      applyPending(pending)
      return
    }
    pendingDraft = pending
    showForm()
  }

  /**
   * Until onToggle has seeded the switch, each summary change forces it off, so the suggestion is
   * only remembered. With the switch on, it is applied to a ready editor or held while the form is
   * built.
   */
  fun onSummaryChanged(summary: String, typeName: String?, date: LocalDate?) {
    val h = h()
    val pending = ActivityDraftHolder(summary, typeName, date)
    if (!switchSeeded) {
      suppressSwitch = true
      try {
        h.switch.isChecked = false
      } finally {
        suppressSwitch = false
      }
    }
    if (!h.switch.isChecked) {
      pendingDraft = pending
      return
    }
    val editor = form as ActivityEditor?
    if (editor != null && editor.ready) {
      applyPending(pending)
      return
    }
    pendingDraft = pending
    showForm()
  }

  private fun h(): ToggleSectionView = followUpView as ToggleSectionView

  // TaskReminderSection's names for its calendar row: the activity form, the section view, the
  // remembered draft; activate opens the form, prefill takes a suggestion, currentEvent the follow-up.
  var panel: Any? by ::form
  val card: Any? get() = followUpView
  var pending: Any? by ::pendingDraft
  fun activate() = showForm()
  fun prefill(summary: String, typeName: String?, date: LocalDate?) = onSummaryChanged(summary, typeName, date)
  fun currentEvent(): FollowUp? = buildDraft()
}
