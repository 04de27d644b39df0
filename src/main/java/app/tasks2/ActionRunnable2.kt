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
import app.ui.LeadQueuePage
import app.ui.MyDayPage
import app.ui.AssistSettingsPage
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
import text.font.TypefaceApplier

/**
 * The kinds of [ActionRunnable] that nothing builds, moved here unchanged: 11 the capture sheet's
 * preview, 4 and 5 a result callback's failure.
 */
class ActionRunnable2(
    val target: Any,
    val kind: Int,
    val payload: Any
) : Runnable {
    override fun run() {
        when (kind) {
            11 -> {
                val context = target as Context
                val layout = payload as FrameLayout
                val builder = CaptureFormBuilder(context, 12)
                val themed = builder.themedContext as ContextThemeWrapper
                val sheet = BottomSheetLayout(themed, 6)
                // Filled once the sheet is shown, so the footer and close actions can dismiss it.
                val dismissers = arrayOfNulls<PanelDismisser>(1)
                val content = sheet.content
                content.setPaddingRelative(0, 0, 0, Dimens.dp(context, 8))
                // This is the same container as content above, so the bottom padding applies under
                // the header and the form alike.
                val body = sheet.content
                val menuAction = PreviewAction(7)
                // This action reads the dismisser from slot 0 when clicked, not when built. It
                // sees null until the sheet has been shown.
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
                header.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                header.addView(
                    IconButtons.create(
                        themed,
                        R.drawable.ic_list,
                        "Menu: find in Odoo, queue, drafts and more",
                        colors.accent,
                        menuAction
                    )
                )
                header.addView(IconButtons.create(themed, R.drawable.ic_close, "Close", colors.textSecondary, closeAction))
                body.addView(header, ThemedViews.linearParams())

                val form = ViewBuilders.linearLayout(context, 1)
                form.setPaddingRelative(Dimens.dp(context, 16), 0, Dimens.dp(context, 16), 0)
                val tabs = listOf("Lead", "Contact", "Task")
                val onTab = PreviewCallback(1)
                // With three or fewer tabs a segmented control is used; longer lists get chips
                // with index 0 preselected. The three tabs listed here always take the segmented
                // path.
                val selector: FrameLayout = if (tabs.size <= 3) {
                    SegmentedControl(themed, tabs, 0, onTab)
                } else {
                    ChipGroupView(themed, tabs, setOf(0), false, SelectionAdapter(2, onTab))
                }
                form.addView(selector, ThemedViews.linearParams())

                val onAttach = PreviewCallback(0)
                val onCapturedTap = PreviewAction(7)
                val captured = ToneLayout(themed, padding = 12)
                val row = LinearLayout(themed)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                val thumb = ImageView(themed)
                thumb.scaleType = ImageView.ScaleType.CENTER_CROP
                thumb.background = ThemedViews.roundedBackground(themed, colors.surfaceVariant, 4)
                ThemedViews.clipToOutline(thumb)
                val image = themed.getDrawable(R.drawable.ic_image)?.mutate()?.apply { setTint(colors.iconTint) }
                thumb.setImageDrawable(image)
                // This later CENTER setting replaces CENTER_CROP, so the placeholder icon keeps
                // its own size inside the 40x56 dp frame.
                thumb.scaleType = ImageView.ScaleType.CENTER
                // Hidden from accessibility because the row's content description speaks for the
                // whole row.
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
                row.contentDescription = "Captured text. WhatsApp \u00b7 just now. Tap to edit."
                row.isFocusable = true
                row.accessibilityDelegate = AccessibilityDelegate()
                row.setOnClickListener(ActionClickListener(onCapturedTap))
                captured.addView(row)
                val attachRow = SettingsRow(
                    themed,
                    "Attach screenshot",
                    icon = R.drawable.ic_paperclip,
                    accent = AccentColor.Blue,
                    accessory = Accessory(true, onAttach)
                )
                val divider = View(themed)
                divider.setBackgroundColor(colors.divider)
                val dividerParams = ThemedViews.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                dividerParams.topMargin = Dimens.dp(themed, 8)
                captured.addView(divider, dividerParams)
                val attachParams = ThemedViews.linearParams()
                // The negative start and end margins let the attach row run past the card's inner
                // padding.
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
                // Assigned last, after the footer exists. Every action built above reaches the
                // sheet's dismisser through this slot.
                dismissers[0] = ThemedViews.showSheet(layout, sheet, 0.92f)
            }

            // Kinds 4 and 5 behave identically: the payload is delivered to the callback as a
            // Failure.
            4 -> {
                (target as ResultCallback).deliver(Failure(payload))
            }

            5 -> {
                (target as ResultCallback).deliver(Failure(payload))
            }

        }
    }
}
