/*
 * Runs one small deferred action per call, chosen by the integer kind, with target and payload
 * cast to the types that branch needs. This lets a single Runnable type be posted to a handler or
 * thread for any of them. Because every branch casts with `as`, a wrong pairing of kind, target
 * and payload fails with ClassCastException only when run() executes. Branches remove overlay
 * views, build a capture sheet from fixed sample values, deliver results to callbacks, scroll a
 * tab strip, show a toast and continue a consent sign-in. Every kind without its own branch is
 * handled as a bubble menu tap routed to the overlay service.
 */
package app.tasks2

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import app.activity2.DigestKind
import app.bubble.BubbleActionHandler
import app.calls.CallsScreen
import app.calls.PreviewAction
import app.calls.PreviewFields
import app.calls.TaskRunnable
import app.calls.TimestampUpdate
import app.calls.ViewBuilders
import app.form.AppSettings
import app.home.InsightsScreen
import app.home.SelectionAdapter
import app.layout.LayoutFactory
import app.odoo.sync.BubbleState
import app.odoo.sync.ContextManager
import app.odoo.sync.ActionResult as OperationResult
import app.odoo.sync.ScanTrigger
import app.overlay.CaptureRequest
import app.overlay2.ActionId
import app.overlay2.BubbleItem
import app.overlay2.OverlayController
import app.settings2.CaptureHub
import app.shortcut2.RecordType
import app.ui.ActionArrayInvoker
import app.ui.CaptureFormBuilder
import app.ui.DraftsPage as CreateScreen
import app.ui.MyDayPage
import app.ui.AssistSettingsPage as RuleEditor
import app.ui.SearchPage
import app.ui.SettingsPage
import app.ui3.AccentColor
import app.ui3.AccessibilityDelegate
import app.ui3.Accessory
import app.ui3.ActionClickListener
import app.ui3.BottomSheetLayout
import app.ui3.CategoryTabStrip
import app.ui3.ChipGroupView
import app.ui3.PanelDismisser
import app.ui3.PreviewCallback
import app.ui3.SegmentedControl
import app.ui3.SettingsRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ToggleState
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import app.ui3.ToneLayout
import app.util.ActionDispatcher
import app.util.ButtonFactory
import app.ui3.Density
import app.util.Dimens
import app.util.ExceptionUtils
import app.util.IconButtons
import app.util.IconViewFactory
import app.view.ViewUtils
import com.synoria.capture.R
import com.synoria.capture.google.TasksConsentActivity
import com.synoria.capture.service.OverlayService
import com.synoria.capture.ui.MainActivity
import error.box as Failure
import error.UnknownStateException
import java.io.Serializable
import kotlin.math.max
import overlay.ActionPanel
import overlay.AssistOverlay
import overlay.ReasonsLoadedCallback
import overlay.ResultCallback
import overlay.StatusReporter
import overlay.report
import text.font.TypefaceApplier

/**
 * target is the receiver and payload the argument of the branch picked by kind; both are untyped,
 * so the caller must pass exactly the types that branch casts to.
 */
class ActionRunnable(
    val target: Any,
    val kind: Int,
    val payload: Any?
) : Runnable {

    /**
     * Fixes kind 13, so running this instance removes the given view from the window manager.
     */
    constructor(windowManager: WindowManager, view: LinearLayout) : this(windowManager, 13, view)

    /**
     * Each call executes exactly one branch and keeps nothing between calls, so running the same
     * instance twice repeats its effect.
     */
    override fun run() {
        when (kind) {
            13 -> {
                val wm = target as WindowManager
                val view = payload as LinearLayout
                // WindowManager.removeView throws when the view is not attached; the error is
                // logged instead of rethrown, so a view already removed does not crash the thread
                // that runs this.
                try { wm.removeView(view) } catch (e: Throwable) { ExceptionUtils.log(e) }
            }

            11 -> {
                val context = target as Context
                val layout = payload as FrameLayout
                // Everything in this sheet comes from fixed literal values; nothing here reads
                // real captured data.
                val builder = CaptureFormBuilder(context, 12)
                val themed = builder.themedContext as ContextThemeWrapper
                val sheet = BottomSheetLayout(themed)
                // Filled once the sheet is shown, so the footer and close actions can dismiss it.
                val dismissers = arrayOfNulls<PanelDismisser>(1)
                val content = sheet.content
                content.setPaddingRelative(0, 0, 0, Dimens.dp(context, 8))
                // content and body are the same container, so the order of the addView calls below
                // sets the vertical order: the header first, then the form.
                val body = sheet.content
                val menuAction = PreviewAction(7)
                val closeAction = ActionArrayInvoker(dismissers, 3)
                val header = LinearLayout(themed)
                header.orientation = LinearLayout.HORIZONTAL
                header.gravity = Gravity.CENTER_VERTICAL
                header.setPaddingRelative(
                    Dimens.dp(themed, 20),
                    Dimens.dp(themed, 2),
                    Dimens.dp(themed, 8),
                    Dimens.dp(themed, 4)
                )
                val titles = LayoutFactory.linear(themed, 1)
                val colors = builder.colors as ThemeColors
                val title = TextStyles.create(themed, "New lead", TextStyle2.Title1, colors.textPrimary)
                ViewUtils.setHeading(title, true)
                titles.addView(title)
                val subtitle = TextStyles.create(
                    themed,
                    "From WhatsApp \u00b7 Sam Rivera",
                    TextStyle2.Footnote,
                    colors.textSecondary
                )
                subtitle.maxLines = 1
                subtitle.ellipsize = TextUtils.TruncateAt.END
                titles.addView(subtitle)
                // Width 0 with weight 1 gives the title column only the space the two icon buttons
                // leave, so a long subtitle is ellipsized instead of pushing the buttons off the
                // row.
                header.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                header.addView(
                    IconButtons.createIconButton(
                        themed,
                        R.drawable.ic_list,
                        "Menu: find in Odoo, queue, drafts and more",
                        colors.accent,
                        menuAction
                    )
                )
                header.addView(IconButtons.createIconButton(themed, R.drawable.ic_close, "Close", colors.textSecondary, closeAction))
                body.addView(header, ThemedViews.linearParams())

                val form = ViewBuilders.linearLayout(context, 1)
                form.setPaddingRelative(Dimens.dp(context, 16), 0, Dimens.dp(context, 16), 0)
                val tabs = listOf("Lead", "Contact", "Task")
                val onTab = PreviewCallback(1)
                // Three tabs or fewer get a segmented control and more get a chip group; with this
                // fixed list of three, 3 <= 3 picks SegmentedControl with index 0 selected.
                val selector: FrameLayout = if (tabs.size <= 3) {
                    SegmentedControl(themed, tabs, 0, onTab)
                } else {
                    ChipGroupView(themed, tabs, setOf(0), false, SelectionAdapter(2, onTab))
                }
                form.addView(selector, ThemedViews.linearParams())

                val onAttach = PreviewCallback(0)
                val onCapturedTap = PreviewAction(7)
                val captured = ToneLayout(themed, paddingDp = 12)
                val row = LinearLayout(themed)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                val thumb = ImageView(themed)
                thumb.scaleType = ImageView.ScaleType.CENTER_CROP
                thumb.background = ThemedViews.roundedBackground(themed, colors.surfaceVariant, 4)
                ThemedViews.clipToOutline(thumb)
                // mutate() gives this view its own drawable state, so setTint does not recolour
                // other users of ic_image; if the drawable is missing, the thumbnail gets no
                // image.
                val image = themed.getDrawable(R.drawable.ic_image)?.mutate()?.apply { setTint(colors.iconTint) }
                thumb.setImageDrawable(image)
                // This later setting is the one in effect, so the icon is drawn centred at its own
                // size rather than cropped.
                thumb.scaleType = ImageView.ScaleType.CENTER
                // The thumbnail is hidden from accessibility because the row's content description
                // already speaks for the whole item.
                thumb.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                val thumbParams = LinearLayout.LayoutParams(Dimens.dp(themed, 40), Dimens.dp(themed, 56))
                thumbParams.marginEnd = Dimens.dp(themed, 12)
                row.addView(thumb, thumbParams)
                val texts = LayoutFactory.linear(themed, 1)
                val meta = TextStyles.create(themed, "WhatsApp \u00b7 just now", TextStyle2.CaptionStrong, colors.accent)
                meta.maxLines = 1
                texts.addView(meta)
                val message = TextStyles.create(
                    themed,
                    "Hi, I saw your ad. Do you have the 3 BHK in Satellite? Please call me on 90000 00000",
                    TextStyle2.Subhead,
                    colors.textPrimary
                )
                message.maxLines = 2
                message.ellipsize = TextUtils.TruncateAt.END
                val messageParams = ThemedViews.linearParams()
                messageParams.topMargin = Dimens.dp(themed, 2)
                texts.addView(message, messageParams)
                row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(IconViewFactory.create(themed, R.drawable.ic_chevron_down, colors.iconTint, 20))
                row.isClickable = true
                row.isFocusable = true
                // A single description on the clickable row makes screen readers announce the
                // captured item as one element instead of reading each text view separately.
                row.contentDescription = "Captured text. WhatsApp \u00b7 just now. Tap to edit."
                row.isFocusable = true
                row.accessibilityDelegate = AccessibilityDelegate()
                row.setOnClickListener(ActionClickListener(onCapturedTap))
                captured.addView(row)
                val attachRow = SettingsRow(
                    themed,
                    "Attach screenshot",
                    icon = R.drawable.ic_paperclip,
                    tint = AccentColor.Blue,
                    accessory = ToggleState(true, onAttach)
                )
                val divider = View(themed)
                divider.setBackgroundColor(colors.divider)
                val dividerParams = ThemedViews.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                dividerParams.topMargin = Dimens.dp(themed, 8)
                captured.addView(divider, dividerParams)
                val attachParams = ThemedViews.linearParams()
                // Negative start and end margins let the attach row reach outside the captured
                // card's horizontal padding.
                attachParams.marginStart = -Dimens.dp(themed, 16)
                attachParams.marginEnd = -Dimens.dp(themed, 12)
                captured.addView(attachRow, attachParams)
                val capturedParams = ThemedViews.linearParams()
                capturedParams.topMargin = Dimens.dp(context, 12)
                form.addView(captured, capturedParams)

                val contact = CaptureFormBuilder.section(builder, "Contact")
                contact.add(builder.field("Name", PreviewFields.valueView(context, "Name", "Sam Rivera"), true))
                contact.add(builder.field("Phone", PreviewFields.valueView(context, "Phone", "+91 90000 00000"), false))
                contact.add(
                    builder.field("Email", PreviewFields.valueView(context, "Email", "sam.rivera@example.com"), false)
                )
                val contactParams = ThemedViews.linearParams()
                contactParams.topMargin = Dimens.dp(context, 16)
                form.addView(contact, contactParams)
                val opportunity = CaptureFormBuilder.section(builder, "Opportunity")
                opportunity.add(
                    builder.field(
                        "Expected revenue",
                        PreviewFields.valueView(context, "Amount", "\u20b9 1,20,00,000"),
                        false
                    )
                )
                opportunity.add(builder.field("Source", PreviewFields.valueView(context, "Source", "WhatsApp"), false))
                val opportunityParams = ThemedViews.linearParams()
                opportunityParams.topMargin = Dimens.dp(context, 16)
                form.addView(opportunity, opportunityParams)
                sheet.content.addView(form, ThemedViews.linearParams())

                val saveAction = ActionArrayInvoker(dismissers, 4)
                val draftAction = ActionArrayInvoker(dismissers, 5)
                sheet.setFooter(
                    ButtonFactory.primary(themed, "Save", R.drawable.ic_check, saveAction),
                    ButtonFactory.secondary(themed, "Save as draft", null, draftAction)
                )
                // The sheet is shown only after the header, form and footer are all in place;
                // storing its dismisser in slot 0 is what lets the close, save and draft actions
                // close it.
                dismissers[0] = ThemedViews.show(layout, sheet, 0.92f)
            }

            // The payload must be Serializable or this cast throws before anything is delivered.
            3 -> {
                (target as ReasonsLoadedCallback).deliver(Failure(payload as Serializable))
            }

            2 -> {
                val panel = target as ActionPanel
                val result = payload as OperationResult
                val message = result.message
                val success = result.ok
                // The result is always shown and busy cleared. Only on success is the listener
                // told about the record.
                panel.showResult(message, success)
                panel.busy = false
                if (success) {
                    panel.listener.onDone(panel.record)
                }
            }

            // Unlike kind 3, kinds 4 and 5 pass the payload on without a Serializable cast.
            4 -> {
                (target as ResultCallback).deliver(Failure(payload))
            }

            5 -> {
                (target as ResultCallback).deliver(Failure(payload))
            }

            12 -> {
                val strip = target as CategoryTabStrip
                val context = payload as Context
                // items must not be empty, because coerceIn throws when the range 0..-1 is empty;
                // otherwise an out-of-range index is clamped, so selectedIndex 7 with 5 items uses
                // child 4.
                val child = strip.container.getChildAt(strip.selectedIndex.coerceIn(0, strip.items.size - 1))
                // Scrolls so the selected tab sits the Density.px(context, 24) offset in from the
                // left edge, with a floor of 0: if that offset were 24, a child at left 30 gives 6
                // and one at left 10 gives 0. A missing child scrolls to 0.
                strip.scrollTo(max(0, (child?.left ?: 0) - Density.px(context, 24)), 0)
            }

            // The result is always reported; ContextManager is refreshed only when it succeeded,
            // so a failure leaves the current context as it was. Kind 7 runs the same steps.
            6 -> {
                val reporter = target as StatusReporter
                val result = payload as OperationResult
                reporter.report(result)
                if (result.ok) {
                    ContextManager.refresh()
                }
            }
            7 -> {
                val reporter = target as StatusReporter
                val result = payload as OperationResult
                reporter.report(result)
                if (result.ok) {
                    ContextManager.refresh()
                }
            }
            8 -> {
                val ctx  = target as Context
                val kind = payload as DigestKind
                // The long toast names the helper by kind.label and tells the user where to switch
                // it back on.
                Toast.makeText(
                    ctx,
                    "${kind.label} switched off. You can switch it on again in Settings > Helpers > Smart helpers.",
                    Toast.LENGTH_LONG
                ).show()
            }

            0 -> {
                val act = target as TasksConsentActivity
                val e = payload as SignInFailure
                val ctrl = TasksConsentActivity.DEFAULT_VALUE
                // The account error carried by the failure is shown when present; otherwise a new
                // SignInError is built from the message with two empty strings.
                act.showConnectResult(false, e.account ?: SignInError(e.message, "", ""))
            }

            1 -> {
                val act = target as TasksConsentActivity
                val pending = payload as ConsentPending
                val ctrl = TasksConsentActivity.DEFAULT_VALUE
                try {
                    // started is set before the launch attempt, so it stays true even when the
                    // launch throws.
                    act.started = true
                    // 4271 is passed as the request code, so the result of this sign-in screen
                    // comes back to the activity under that code.
                    act.startIntentSenderForResult(pending.intent.intentSender, 4271, null, 0, 0, 0)
                } catch (e: Exception) {
                    // Any exception from launching becomes a failed connect result, carrying the
                    // exception's class name, instead of a crash.
                    act.showConnectResult(
                        false,
                        SignInError(
                            FailureKind.OTHER,
                            "Google sign-in could not be opened.",
                            "Android refused to open Google's screen.",
                            "Try again.", e.javaClass.simpleName
                        )
                    )
                }
            }

            // Unchecked cast: target must be a one-argument function taking String? and payload a
            // String or null.
            14 -> (target as kotlin.jvm.functions.Function1<String?, kotlin.Unit>).invoke(payload as String?)

            10 -> {
                val render = target as () -> Unit
                val card = payload as android.view.View
                // render runs before the fade, so the new content is already in the card while it
                // goes to full opacity over 110 ms.
                render()
                card.animate().alpha(1f).setDuration(110).start()
            }

            9 -> {
                val parent = target as FrameLayout
                // The payload must be a LinearLayout and is removed directly from the given
                // FrameLayout.
                parent.removeView(payload as LinearLayout)
            }

            15 -> {
                val applier = target as TypefaceApplier
                applier.applyTypeface(payload as Typeface)
            }

            16 -> {
                val task = target as () -> Unit
                val key = payload as String
                try {
                    // Any Throwable from task is swallowed, so the key below is removed from
                    // FileCache.pending whether or not the task completed.
                    task()
                } catch (_: Throwable) {
                }
                app.cache.FileCache.pending.remove(key)
            }

            else -> {
                // Every kind without its own branch lands here, so target must be a BubbleItem and
                // payload the OverlayController that shows it.
                val item = target as BubbleItem
                val host = payload as OverlayController
                when (item.itemId) {
                    ActionId.SHORTCUT -> {
                        val id = item.shortcutId
                        // The service is resolved before the shortcut id is checked, so even the
                        // special ids below need actions to be a BubbleActionHandler whose target
                        // is OverlayService.
                        val service = (host.actions as BubbleActionHandler).target as OverlayService
                        when (id) {
                            "act:all" -> {
                                val context = OverlayService.instance
                                if (context != null) {
                                    // The task runs on a new thread; if no service instance is
                                    // live, nothing starts. The return skips the generic shortcut
                                    // lookup below.
                                    Thread(TaskRunnable(context, context.applicationContext, "", 14)).start()
                                }
                                return
                            }

                            "ctx:existing" -> {
                                val toolbar = AssistOverlay.current
                                if (toolbar != null) {
                                    val state = toolbar.state
                                    val now = System.currentTimeMillis()
                                    // Selection, compact mode and the change time are all reset
                                    // before refresh(), so the toolbar redraws from the new state.
                                    state.selection = null
                                    state.mode = BubbleState.COMPACT
                                    state.modeChangedAt = now
                                    toolbar.refresh()
                                }
                                // autoRead runs even when no toolbar is current.
                                AssistOverlay.autoRead(ScanTrigger.RAIL)
                                return
                            }

                            "ctx:insights" -> {
                                AssistOverlay.service?.showScreen(InsightsScreen())
                                return
                            }
                        }

                        val st = CaptureHub.getSession().resolve(id)
                        // An unknown id or an unavailable shortcut is ignored without any message.
                        if (st == null) return
                        if (!st.available) return
                        val dest = ActionDispatcher.resolveDestination(st)
                        // Order matters here: a new-record shortcut loads a capture even when a
                        // destination exists, a destination beats add-screen, and only shortcuts
                        // that match none of these open the main activity.
                        when {
                            st.shortcut.recordType == RecordType.NEW_RECORD -> {
                                service.panelOrNew().loadCapture(
                                    CaptureRequest(
                                        source = "",
                                        text = null,
                                        image = null,
                                        timestampMs = System.currentTimeMillis(),
                                        captureType = "Manual",
                                        group = false,
                                        shortcutId = st.extra
                                    ),
                                    null
                                )
                            }

                            dest != null -> service.showScreen(dest)
                            st.shortcut.recordType == RecordType.ADD_SCREEN -> {
                                val panel = service.panel
                                // An attachment is added only when a panel exists and has a root
                                // view; otherwise the tap does nothing.
                                if (panel != null && panel.root != null) {
                                    panel.appState.attachments.add()
                                }
                            }

                            else -> try {
                                // An activity started from a Service context needs
                                // FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP lets an activity already on
                                // top receive the intent instead of stacking a new copy.
                                service.startActivity(
                                    Intent(service, MainActivity::class.java)
                                        .setAction("com.synoria.capture.action.RUN_SHORTCUT")
                                        .putExtra("shortcut_id", id)
                                        .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        )
                                )
                            } catch (e: Throwable) {
                                // A failed start is only logged, so the tap gives the user no
                                // feedback.
                                ExceptionUtils.log(e)
                            }
                        }
                    }

                    // HIDE is matched by name before the ordinal switch.
                    ActionId.HIDE ->
                        ((host.actions as BubbleActionHandler).target as OverlayService).bubbleController.hide()
                    else -> {
                        val actions = host.actions as BubbleActionHandler
                        // Remaining built-in actions, by their position in ActionId.
                        when (item.itemId.ordinal) {
                            0 -> (actions.target as OverlayService).captureFull(null)
                            1 -> {
                                val panel = (actions.target as OverlayService).panel
                                // This uses the same guard as the add-screen shortcut: there must
                                // be a panel with a root view before an attachment is added.
                                if (panel != null && panel.root != null) {
                                    panel.appState.attachments.add()
                                }
                            }
                            2 -> (actions.target as OverlayService).showScreen(SearchPage())
                            3 -> (actions.target as OverlayService).showScreen(CreateScreen())
                            4 -> (actions.target as OverlayService).showScreen(MyDayPage())
                            5 -> (actions.target as OverlayService).showScreen(CallsScreen())
                            6 -> actions.startManualLead()
                            7 -> (actions.target as OverlayService).showScreen(RuleEditor())
                            8 -> {
                                // The timestamp is written to settings first, then the button is
                                // refreshed.
                                AppSettings.updateSettings(TimestampUpdate(System.currentTimeMillis()))
                                (actions.target as OverlayService).refreshButton()
                            }
                            9 -> (actions.target as OverlayService).showScreen(SettingsPage())
                            10 -> {}
                            else -> throw UnknownStateException(0)
                        }
                    }
                }
            }
        }
    }
}
