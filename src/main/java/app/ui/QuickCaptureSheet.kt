/*
 * Builds a floating capture panel as one view tree: a rounded, elevated card with a draggable
 * header, a scrolling form and a row of save buttons pinned below it. The form holds a collapsible
 * card with the captured text and a record-type dropdown. The constructor creates every view,
 * stores it in a field, nests the views, lays them out for the current orientation, and then hooks
 * keyboard insets and text changes. Clicks, toggles, touches and insets go to small handler
 * objects built from this instance and a numeric code. The remaining methods change layout for
 * orientation, scroll to a view, and keep the caption and accessibility text in step with state
 * those handlers change.
 */
package app.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.InputFilter
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.activity.ActivityHolder
import app.activity.MenuAccess
import app.calls.ActionClickListener
import app.calls.AssistUtils
import app.calls.ClickHandler
import app.calls.DispatchRunnable
import app.calls.MultiTextWatcher
import app.color.ColorUtils
import app.overlay.AccessibilityHelper
import app.ui3.AccentColor
import app.ui3.BadgeView
import app.ui3.ButtonSize
import app.ui3.ChipButton
import app.ui3.DropdownSelector
import app.ui3.SwitchRow
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.ui3.ToneLayout
import app.util.ButtonFactory
import app.util.DesignSettings
import app.util.IconButtons
import app.util.IconViewFactory
import com.synoria.capture.R
import common.ListUtils
import device.ImeAnimationCallback
import device.InsetsListener
import kotlin.Pair as Pair2
import kotlin.jvm.internal.Ref
import app.media.UiHelpers
import app.view.ViewUtils

/**
 * Every view is created once in init. The methods below only change visibility, text and layout
 * params; they add or remove no views.
 */
class QuickCaptureSheet(context: ContextThemeWrapper, callback: CaptureCallback) {
    /**
     * Not assigned in this class. When it is set, applyOrientation gives it a 48dp-tall, weight-1
     * slot with an 8dp end margin. While it is null, that step is skipped.
     */
    internal var extraButton: ChipButton? = null
    /**
     * Whether the captured-text card is open. It starts false. updateToggleDescription reads it to
     * choose the row's accessibility text, so set it before calling that method again.
     */
    internal var textExpanded = false
    internal var sheetState = 0
    internal var cachedWidth: Int? = null
    internal var cachedHeight: Int? = null
    internal var cachedMargin: Int? = null

    /**
     * Kept as a plain Context because applyOrientation reads its configuration on every call (font
     * scale and screen height).
     */
    internal val context: Context = context
    /**
     * Also the source of the shared drag state below, read through callback.host.scrollState.
     */
    @JvmField
    internal val callback: CaptureCallback = callback
    /** The panel's drag state (finger and window y at DOWN), which the header's TouchHandler reads. */
    @JvmField
    internal val state: ScrollState = callback.host.scrollState

    /**
     * Root view. It gets the callback in its constructor, and init gives it bodyContainer as
     * bodyView once the body is assembled.
     */
    internal val sheet: TouchInterceptLayout
    internal val cardFrame: FrameLayout
    internal val titleView: TextView
    internal val subtitleView: TextView
    internal val bodyContainer: LinearLayout
    /**
     * A full-size layer stacked above bodyContainer in the same frame and hidden at start. When
     * shown, it covers the form with the sheet's background color.
     */
    internal val overlayFrame: FrameLayout
    /**
     * Anchored to the bottom of the body frame above both layers, with 16dp side margins and a
     * 12dp bottom margin.
     */
    internal val bottomBar: BadgeView
    /**
     * Holds a single child, scrollContent. scrollToView relies on that child being at index 0.
     */
    internal val scrollView: ScrollView
    internal val detailsSection: LinearLayout
    internal val attachmentsSection: LinearLayout
    internal val moreSection: LinearLayout
    internal val notesSection: LinearLayout
    internal val contentColumn: LinearLayout
    internal val thumbnailView: ImageView
    /**
     * setScreenshotAttached changes its enabled state and its visibility together.
     */
    internal val screenshotToggle: SwitchRow
    /**
     * The editable captured text, capped by LengthLimitFilter and watched by MultiTextWatcher. It
     * sits inside expandedContent, so it is hidden while the card is closed.
     */
    @JvmField
    internal val capturedTextInput: EditText
    /**
     * Hidden at start. A tap is passed to ActionClickListener with code 13.
     */
    internal val captureToggle: TextView
    internal val conversationToggle: SwitchRow
    internal val hintView: TextView
    internal val contextSection: LinearLayout
    /**
     * Options come from MenuAccess, with lead, contact and task as the default list. Selection
     * events go to KeyboardInsetHandler code 1.
     */
    internal val recordTypeSelector: DropdownSelector
    internal val extraSection: LinearLayout
    internal val footerSection: LinearLayout
    internal val topSection: LinearLayout
    internal val dividerFrame: FrameLayout
    internal val shortcutRow: LinearLayout
    internal val tagRow: LinearLayout
    internal val linkRow: LinearLayout
    internal val extrasRow: LinearLayout
    internal val signatureRow: LinearLayout
    internal val bottomFrame: FrameLayout
    internal val topBar: LinearLayout
    internal val actionRow: LinearLayout
    /**
     * Full-width primary button that dispatches to QuickActions code 5.
     */
    internal val saveButton: ChipButton
    /**
     * Dispatches to QuickActions code 6. applyOrientation can hide it on short portrait screens or
     * at large font scales.
     */
    internal val draftButton: ChipButton
    /**
     * In the shown code it holds only draftButton, so hiding this row also hides the draft button.
     */
    internal val captureHeader: LinearLayout
    internal val captureCaption: TextView
    /**
     * A two-line, ellipsized summary in the closed card's row. It starts as
     * FieldText.displayTextOrHint("").
     */
    @JvmField
    internal val previewView: TextView
    internal val chevronIcon: ImageView
    /**
     * The body of the collapsible card. It starts GONE, so the card opens closed.
     */
    internal val expandedContent: LinearLayout
    /**
     * The always-visible header of the collapsible card: thumbnail, caption and preview, then
     * chevron.
     */
    internal val toggleRow: LinearLayout
    /**
     * Hidden in landscape by applyOrientation.
     */
    internal val dragHandle: View
    internal val titleRow: LinearLayout

    init {
        // All colors come from one theme lookup. The separator color serves as the card border and
        // both dividers; the icon tint colors the drag handle and the chevron.
        val defaultColors = DesignSettings.getThemeColorsFor(context)
        val primaryColor = defaultColors.separator
        val accentColor = defaultColors.iconTint
        sheet = TouchInterceptLayout(context, callback)
        cardFrame = FrameLayout(context)
        val titleView = TextStyles.createStyledText(context, "Quick Capture", TextStyle2.Title2, defaultColors.textPrimary)
        ViewUtils.setAccessibilityHeading(titleView, true)
        this.titleView = titleView
        val subtitleView =
            TextStyles.createStyledText(context, "", TextStyle2.Footnote, defaultColors.textSecondary)
        subtitleView.maxLines = 1
        subtitleView.ellipsize = TextUtils.TruncateAt.END
        this.subtitleView = subtitleView
        val bodyContainer = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.bodyContainer = bodyContainer
        val overlayFrame = FrameLayout(context)
        overlayFrame.visibility = View.GONE
        overlayFrame.setBackgroundColor(defaultColors.background)
        this.overlayFrame = overlayFrame
        val bottomBar = BadgeView(context)
        this.bottomBar = bottomBar
        val scrollView = ScrollView(context)
        scrollView.isFillViewport = false
        scrollView.overScrollMode = View.OVER_SCROLL_NEVER
        scrollView.setBackgroundColor(defaultColors.background)
        this.scrollView = scrollView
        val detailsSection = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.detailsSection = detailsSection
        val attachmentsSection = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.attachmentsSection = attachmentsSection
        val moreSection = LinearLayout(context)
        moreSection.orientation = LinearLayout.VERTICAL
        moreSection.visibility = View.GONE
        this.moreSection = moreSection
        val notesSection = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.notesSection = notesSection
        val contentColumn = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.contentColumn = contentColumn
        val thumbnailView = ImageView(context)
        thumbnailView.scaleType = ImageView.ScaleType.CENTER_CROP
        thumbnailView.background =
            ThemedViews.createDefaultRoundedDrawable(context, defaultColors.surfaceVariant, 4)
        ThemedViews.clipToOutline(thumbnailView)
        thumbnailView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        this.thumbnailView = thumbnailView
        // Its toggle callback is KeyboardInsetHandler code 0.
        val screenshotToggle = SwitchRow(
            context,
            "Attach screenshot",
            icon = R.drawable.ic_paperclip,
            accent = AccentColor.Blue,
            onToggle = KeyboardInsetHandler(this, 0)::invoke
        )
        this.screenshotToggle = screenshotToggle
        val capturedTextInput = ThemedViews.createEditTextWithDefaults(
            context,
            "Text from the screen (you can type or paste here)",
            lines = 4
        )
        TextStyles.applyStyle(capturedTextInput, TextStyle2.Callout, defaultColors.textPrimary)
        capturedTextInput.background =
            ThemedViews.createDefaultRoundedDrawable(context, defaultColors.surfaceVariant, 6)
        capturedTextInput.setPaddingRelative(
            AssistantUi.dpToPx(context, 12),
            AssistantUi.dpToPx(context, 10),
            AssistantUi.dpToPx(context, 12),
            AssistantUi.dpToPx(context, 10)
        )
        // Assigning a new array replaces any filters the factory installed, so LengthLimitFilter
        // ends up as the only one.
        capturedTextInput.filters = arrayOf<InputFilter>(LengthLimitFilter())
        this.capturedTextInput = capturedTextInput
        val captureToggle = TextView(context)
        captureToggle.visibility = View.GONE
        captureToggle.minHeight = AssistantUi.dpToPx(context, 48)
        captureToggle.gravity = Gravity.CENTER_VERTICAL
        captureToggle.setPaddingRelative(
            AssistantUi.dpToPx(context, 16),
            AssistantUi.dpToPx(context, 8),
            AssistantUi.dpToPx(context, 16),
            AssistantUi.dpToPx(context, 8)
        )
        captureToggle.background = ThemedViews.createRippleDrawable(
            defaultColors.chipBackground,
            ThemedViews.getOverlayColors(defaultColors),
            0,
            context,
            8
        )
        TextStyles.applyStyle(captureToggle, TextStyle2.SubheadStrong, defaultColors.accent)
        captureToggle.maxLines = 2
        captureToggle.ellipsize = TextUtils.TruncateAt.END
        captureToggle.isClickable = true
        captureToggle.isFocusable = true
        captureToggle.setOnClickListener(ActionClickListener(captureToggle, 13, this))
        this.captureToggle = captureToggle
        val conversationToggle = SwitchRow(context, "Include the full conversation in the notes")
        conversationToggle.visibility = View.GONE
        this.conversationToggle = conversationToggle
        val hintView = TextStyles.createStyledText(context, "", TextStyle2.Footnote, defaultColors.textSecondary)
        hintView.visibility = View.GONE
        this.hintView = hintView
        val contextSection = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.contextSection = contextSection
        val dropdownSelector = DropdownSelector(
            context,
            MenuAccess.getMenuNamesOrDefault(ListUtils.asList(arrayOf("lead", "contact", "task"))),
            KeyboardInsetHandler(this, 1)
        )
        // The "All record types…" entry is added only if ActivityHolder.instance is non-null at
        // construction. It is not re-checked later, so the entry stays absent if the holder is set
        // afterwards.
        if (ActivityHolder.instance != null) {
            dropdownSelector.moreExtra =
                Pair2<String, () -> Unit>("All record types\u2026") { QuickActions(this, 4)() }
        }
        recordTypeSelector = dropdownSelector

        val extraSection = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.extraSection = extraSection
        val footerSection = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.footerSection = footerSection
        val topSection = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.topSection = topSection

        val dividerFrame = FrameLayout(context)
        this.dividerFrame = dividerFrame

        val shortcutRow = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.shortcutRow = shortcutRow
        val tagRow = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.tagRow = tagRow
        val linkRow = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.linkRow = linkRow
        val extrasRow = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.extrasRow = extrasRow
        val signatureRow = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.signatureRow = signatureRow
        val bottomFrame = FrameLayout(context)
        this.bottomFrame = bottomFrame
        val topBar = LinearLayout(context)
        topBar.orientation = LinearLayout.VERTICAL
        topBar.setBackgroundColor(defaultColors.background)
        this.topBar = topBar
        val actionRow = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        actionRow.setPaddingRelative(
            AssistantUi.dpToPx(context, 16),
            AssistantUi.dpToPx(context, 8),
            AssistantUi.dpToPx(context, 16),
            AssistantUi.dpToPx(context, 8)
        )
        actionRow.setBackgroundColor(defaultColors.background)
        this.actionRow = actionRow
        val saveButton = ButtonFactory.sizedPrimaryButton(context, "Save", ButtonSize.FORM, QuickActions(this, 5))
        this.saveButton = saveButton
        val draftButton = ButtonFactory.compactSecondaryButton(context, "Save as draft", QuickActions(this, 6))
        this.draftButton = draftButton
        val captureHeader = LinearLayout(context)
        captureHeader.orientation = LinearLayout.HORIZONTAL
        captureHeader.gravity = Gravity.CENTER_VERTICAL
        this.captureHeader = captureHeader
        val captureCaption = TextStyles.createStyledText(
            context,
            "CAPTURED TEXT",
            TextStyle2.CaptionStrong,
            defaultColors.accent
        )
        this.captureCaption = captureCaption
        val previewView = TextStyles.createStyledText(context, "", TextStyle2.Subhead, defaultColors.textPrimary)
        previewView.maxLines = 2
        previewView.ellipsize = TextUtils.TruncateAt.END
        this.previewView = previewView
        val chevronIcon = IconViewFactory.createIcon(context, R.drawable.ic_chevron_down, accentColor, 20)
        this.chevronIcon = chevronIcon
        val expandedContent = LinearLayout(context)
        expandedContent.orientation = LinearLayout.VERTICAL
        expandedContent.visibility = View.GONE
        this.expandedContent = expandedContent
        val toggleRow = LinearLayout(context)
        toggleRow.orientation = LinearLayout.HORIZONTAL
        toggleRow.gravity = Gravity.CENTER_VERTICAL
        this.toggleRow = toggleRow
        val dragHandle = View(context)
        this.dragHandle = dragHandle
        val titleRow = UiHelpers.newVerticalLayout(context, LinearLayout.VERTICAL)
        this.titleRow = titleRow

        // Rounded card with a border in the separator color. The BACKGROUND outline plus
        // clipToOutline clip children to the rounded corners, and the 16dp elevation draws the
        // shadow.
        cardFrame.background = ThemedViews.createDefaultRoundedDrawable(
            context,
            defaultColors.background,
            16,
            primaryColor
        )
        cardFrame.clipToOutline = true
        cardFrame.outlineProvider = ViewOutlineProvider.BACKGROUND
        cardFrame.elevation = DesignSettings.dpToPixelsFloat(context, 16)
        sheet.addView(cardFrame, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val cardColumn = LinearLayout(context)
        cardColumn.orientation = LinearLayout.VERTICAL
        cardFrame.addView(cardColumn, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Header: drag handle, title row with actions, bottom frame and divider.
        val header = LinearLayout(context)
        header.orientation = LinearLayout.VERTICAL
        header.setBackgroundColor(defaultColors.background)
        // The drag handle is a 36x5dp rounded bar, centered 8dp below the top. It is drawn in the
        // icon tint at alpha 170 and hidden from accessibility.
        dragHandle.background = ThemedViews.createDefaultRoundedDrawable(
            context,
            ColorUtils.withAlpha(accentColor, 170),
            999
        )
        dragHandle.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        val handleParams = LinearLayout.LayoutParams(
            AssistantUi.dpToPx(context, 36),
            AssistantUi.dpToPx(context, 5)
        )
        handleParams.gravity = Gravity.CENTER_HORIZONTAL
        handleParams.topMargin = AssistantUi.dpToPx(context, 8)
        header.addView(dragHandle, handleParams)
        val headerRow = LinearLayout(context)
        headerRow.orientation = LinearLayout.HORIZONTAL
        headerRow.gravity = Gravity.CENTER_VERTICAL
        // Padding is 20dp at the start but only 4dp at the end, so the icon buttons sit close to
        // the card edge.
        headerRow.setPaddingRelative(
            AssistantUi.dpToPx(context, 20),
            AssistantUi.dpToPx(context, 4),
            AssistantUi.dpToPx(context, 4),
            AssistantUi.dpToPx(context, 4)
        )
        titleRow.addView(titleView, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        val subtitleParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        subtitleParams.topMargin = AssistantUi.dpToPx(context, 2)
        titleRow.addView(subtitleView, subtitleParams)
        // Zero width with weight 1 lets the title column take whatever width the two icon buttons
        // leave.
        headerRow.addView(titleRow, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f))
        // The list button dispatches to QuickActions code 1, and the close button to code 2.
        headerRow.addView(
            IconButtons.createIconButton(
                context,
                R.drawable.ic_list,
                "More: find in Odoo, queue, drafts, hide for now",
                defaultColors.accent,
                QuickActions(this, 1)
            )
        )
        headerRow.addView(
            IconButtons.createIconButton(
                context,
                R.drawable.ic_close,
                "Close",
                defaultColors.textSecondary,
                QuickActions(this, 2)
            )
        )
        header.addView(headerRow)
        header.addView(bottomFrame)
        val headerDivider = View(context)
        headerDivider.setBackgroundColor(primaryColor)
        headerDivider.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // The divider is 1 pixel tall at every density, because 1 is passed as raw pixels rather
        // than converted from dp.
        header.addView(headerDivider, LinearLayout.LayoutParams(MATCH_PARENT, 1))
        // Only touches on the header go to TouchHandler, which reads the shared drag state.
        // Touches on the body reach the form's own views.
        header.setOnTouchListener(TouchHandler(0, this))
        cardColumn.addView(header)

        val bodyFrame = FrameLayout(context)
        // Zero height with weight 1 gives the body all the card height left under the header.
        cardColumn.addView(bodyFrame, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f))
        bodyFrame.addView(bodyContainer, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Added after bodyContainer, so the overlay draws above the form when it is visible.
        bodyFrame.addView(overlayFrame, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val bottomBarParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
        bottomBarParams.setMargins(
            AssistantUi.dpToPx(context, 16),
            0,
            AssistantUi.dpToPx(context, 16),
            AssistantUi.dpToPx(context, 12)
        )
        // Added last, so the bottom bar floats above both the form and the overlay.
        bodyFrame.addView(bottomBar, bottomBarParams)

        val scrollContent = LinearLayout(context)
        scrollContent.orientation = LinearLayout.VERTICAL
        scrollContent.setPaddingRelative(
            AssistantUi.dpToPx(context, 16),
            AssistantUi.dpToPx(context, 4),
            AssistantUi.dpToPx(context, 16),
            AssistantUi.dpToPx(context, 24)
        )
        scrollView.addView(scrollContent)
        // The scroll view is weighted, so the divider, topBar and actionRow added later stay
        // pinned below it instead of scrolling away.
        bodyContainer.addView(scrollView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.0f))
        // The order of these addView calls fixes the top-to-bottom order of the sections inside
        // the scroll.
        AssistantUi.setMargins(topSection, context, bottom = 8)
        scrollContent.addView(topSection)
        scrollContent.addView(detailsSection)
        scrollContent.addView(attachmentsSection)
        scrollContent.addView(moreSection)
        scrollContent.addView(notesSection)
        scrollContent.addView(contentColumn)
        AssistantUi.setMargins(captureToggle, context, bottom = 8)
        contentColumn.addView(captureToggle)
        AssistantUi.setMargins(recordTypeSelector, context, top = 4)
        contentColumn.addView(recordTypeSelector)

        // Collapsible card with the captured text.
        val toneLayout = ToneLayout(context, null, 0)
        toggleRow.setPaddingRelative(
            AssistantUi.dpToPx(context, 16),
            AssistantUi.dpToPx(context, 12),
            AssistantUi.dpToPx(context, 12),
            AssistantUi.dpToPx(context, 12)
        )
        toggleRow.minimumHeight = AssistantUi.dpToPx(context, 64)
        // The thumbnail is 36x52dp with a 12dp gap before the caption column.
        val thumbnailParams = LinearLayout.LayoutParams(
            AssistantUi.dpToPx(context, 36),
            AssistantUi.dpToPx(context, 52)
        )
        thumbnailParams.marginEnd = AssistantUi.dpToPx(context, 12)
        toggleRow.addView(thumbnailView, thumbnailParams)
        val captionColumn = LinearLayout(context)
        captionColumn.orientation = LinearLayout.VERTICAL
        captionColumn.addView(captureCaption)
        val previewParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        previewParams.topMargin = AssistantUi.dpToPx(context, 2)
        captionColumn.addView(previewView, previewParams)
        // Weight 1 lets the caption column shrink or grow, leaving fixed space for the thumbnail
        // and the 20dp chevron.
        toggleRow.addView(captionColumn, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f))
        val chevronParams = LinearLayout.LayoutParams(
            AssistantUi.dpToPx(context, 20),
            AssistantUi.dpToPx(context, 20)
        )
        chevronParams.marginStart = AssistantUi.dpToPx(context, 8)
        toggleRow.addView(chevronIcon, chevronParams)
        toggleRow.isClickable = true
        toggleRow.isFocusable = true
        toggleRow.background = ThemedViews.createRippleDrawable(
            0,
            ThemedViews.getOverlayColors(defaultColors),
            0,
            context,
            0
        )
        toneLayout.addView(toggleRow, ThemedViews.createLayoutParams())
        // Called now so the row has a description before its first tap. With textExpanded false,
        // that is "Show / edit the captured text".
        updateToggleDescription()
        expandedContent.setPaddingRelative(
            AssistantUi.dpToPx(context, 16),
            0,
            AssistantUi.dpToPx(context, 16),
            AssistantUi.dpToPx(context, 12)
        )
        val screenshotParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // These negative margins cancel expandedContent's 16dp horizontal padding, so the switch
        // row spans the card's full width.
        screenshotParams.marginStart = -AssistantUi.dpToPx(context, 16)
        screenshotParams.marginEnd = -AssistantUi.dpToPx(context, 16)
        expandedContent.addView(screenshotToggle, screenshotParams)
        val editHint = TextStyles.createStyledText(
            context,
            "Edit the text if needed, then tap Re-read to refresh the fields below.",
            TextStyle2.Footnote,
            defaultColors.textSecondary
        )
        val editHintParams = ThemedViews.createLayoutParams()
        editHintParams.topMargin = AssistantUi.dpToPx(context, 8)
        expandedContent.addView(editHint, editHintParams)
        val inputParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        inputParams.topMargin = AssistantUi.dpToPx(context, 8)
        expandedContent.addView(capturedTextInput, inputParams)
        val conversationParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        conversationParams.topMargin = AssistantUi.dpToPx(context, 4)
        // Same 16dp cancellation as the screenshot switch, so both switch rows line up edge to
        // edge.
        conversationParams.marginStart = -AssistantUi.dpToPx(context, 16)
        conversationParams.marginEnd = -AssistantUi.dpToPx(context, 16)
        expandedContent.addView(conversationToggle, conversationParams)
        val hintParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        hintParams.topMargin = AssistantUi.dpToPx(context, 6)
        expandedContent.addView(hintView, hintParams)
        val editButtonsRow = LinearLayout(context)
        editButtonsRow.orientation = LinearLayout.HORIZONTAL
        // Paste and Re-read split the row equally, each with weight 1. They dispatch to
        // QuickActions codes 8 and 0.
        val pasteButton = ButtonFactory.secondaryButton(context, "Paste", null, QuickActions(this, 8))
        val pasteParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f)
        pasteParams.marginEnd = AssistantUi.dpToPx(context, 8)
        editButtonsRow.addView(pasteButton, pasteParams)
        editButtonsRow.addView(
            ButtonFactory.secondaryButton(context, "Re-read", null, QuickActions(this, 0)),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f)
        )
        val editButtonsParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        editButtonsParams.topMargin = AssistantUi.dpToPx(context, 12)
        expandedContent.addView(editButtonsRow, editButtonsParams)
        toneLayout.addView(expandedContent, ThemedViews.createLayoutParams())
        // A tap on the header row goes to ClickHandler code 7.
        toggleRow.setOnClickListener(ClickHandler(7, this))
        ThemedViews.clipToOutline(toneLayout)
        AssistantUi.setMargins(toneLayout, context, top = 12)
        contentColumn.addView(toneLayout)
        AssistantUi.setMargins(contextSection, context, top = 8)
        contentColumn.addView(contextSection)
        AssistantUi.setMargins(extraSection, context, top = 12)
        contentColumn.addView(extraSection)
        AssistantUi.setMargins(footerSection, context, top = 4)
        contentColumn.addView(footerSection)
        AssistantUi.setMargins(shortcutRow, context, top = 8)
        contentColumn.addView(shortcutRow)
        contentColumn.addView(dividerFrame)
        AssistantUi.setMargins(tagRow, context, top = 16)
        contentColumn.addView(tagRow)
        AssistantUi.setMargins(linkRow, context, top = 12)
        contentColumn.addView(linkRow)
        AssistantUi.setMargins(signatureRow, context, top = 16)
        contentColumn.addView(signatureRow)
        contentColumn.addView(extrasRow)

        // The buttons get LinearLayout params here. applyOrientation casts those params without a
        // null check, so it must run after these addView calls or the cast throws.
        actionRow.addView(saveButton, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        captureHeader.addView(draftButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f))
        actionRow.addView(captureHeader, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val bodyDivider = View(context)
        bodyDivider.setBackgroundColor(primaryColor)
        bodyDivider.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Order below the scroll view: the 1-pixel divider, then topBar, then the action row.
        bodyContainer.addView(bodyDivider, LinearLayout.LayoutParams(MATCH_PARENT, 1))
        bodyContainer.addView(topBar)
        bodyContainer.addView(actionRow)
        // Hands the body to the root layout only after the body is fully assembled.
        sheet.bodyView = bodyContainer
        // Initial layout for the current configuration. It passes true only when the resources
        // report landscape.
        applyOrientation(context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // A single KeyboardInsetHandler gets both the plain insets and, on newer APIs, the IME
        // animation frames. QuickActions code 7 is passed along as the animation-end action.
        val insetsHandler = KeyboardInsetHandler(this, 2)
        val imeAnimationEnd = QuickActions(this, 7)
        sheet.setOnApplyWindowInsetsListener(InsetsListener(0, insetsHandler))
        // WindowInsetsAnimation callbacks exist only from API 30, so older versions get the insets
        // listener alone.
        if (Build.VERSION.SDK_INT >= 30) {
            sheet.setWindowInsetsAnimationCallback(ImeAnimationCallback(insetsHandler, sheet, imeAnimationEnd))
        }
        // Text edits in the captured-text box go to MultiTextWatcher code 8.
        capturedTextInput.addTextChangedListener(MultiTextWatcher(8, this))
        previewView.text = FieldText.displayTextOrHint("")
    }

    // Lays out the header and the action buttons for landscape (refresh == true) or portrait.
    fun applyOrientation(refresh: Boolean) {
        // The refresh flag means landscape. In landscape the drag handle is removed from layout
        // entirely.
        dragHandle.visibility = if (refresh) View.GONE else View.VISIBLE
        val orientation = if (!refresh) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        titleRow.orientation = orientation
        // In landscape, title and subtitle sit side by side, aligned to the bottom. In portrait
        // they are stacked, and gravity 0 clears the alignment.
        titleRow.gravity = if (refresh) Gravity.BOTTOM else 0
        val subtitleParams = subtitleView.layoutParams as? LinearLayout.LayoutParams
        val targetContext = context
        // Skipped when the subtitle's params are not LinearLayout params. In init they are,
        // because the subtitle is added to titleRow.
        if (subtitleParams != null) {
            subtitleParams.topMargin = if (refresh) 0 else UiHelpers.applyDimension(
                targetContext,
                1,
                AssistUtils.toFloat(2, targetContext, "ctx")
            ).toInt()
            // For example, landscape gives top margin 0, start margin 12dp and width WRAP_CONTENT.
            // Portrait gives top margin 2dp, start margin 0 and width MATCH_PARENT.
            subtitleParams.marginStart = if (refresh) UiHelpers.applyDimension(
                targetContext,
                1,
                AssistUtils.toFloat(12, targetContext, "ctx")
            ).toInt() else 0
            subtitleParams.width = if (refresh) WRAP_CONTENT else MATCH_PARENT
            subtitleView.layoutParams = subtitleParams
        }
        // The action row ends vertical in both orientations, with save above the draft row.
        // Padding is 16dp on the sides, 8dp on top and 16dp at the bottom.
        actionRow.orientation = orientation
        actionRow.gravity = Gravity.CENTER_VERTICAL
        actionRow.orientation = LinearLayout.VERTICAL
        actionRow.setPaddingRelative(
            AssistantUi.dpToPx(targetContext, 16),
            AssistantUi.dpToPx(targetContext, 8),
            AssistantUi.dpToPx(targetContext, 16),
            AssistantUi.dpToPx(targetContext, 16)
        )
        // Save always spans the full width at 48dp with no weight.
        val saveLayout = saveButton.layoutParams as LinearLayout.LayoutParams
        saveLayout.width = MATCH_PARENT
        saveLayout.height = AssistantUi.dpToPx(targetContext, 48)
        saveLayout.weight = 0.0f
        saveButton.layoutParams = saveLayout
        // Zero width with weight 1 makes the draft button fill captureHeader.
        val draftLayout = draftButton.layoutParams as LinearLayout.LayoutParams
        draftLayout.width = 0
        draftLayout.height = AssistantUi.dpToPx(targetContext, 48)
        draftLayout.weight = 1.0f
        draftLayout.marginStart = 0
        draftButton.layoutParams = draftLayout
        val extraButton = extraButton
        if (extraButton != null) {
            // Falls back to fresh weight-1 params when the extra button has no LinearLayout params
            // yet.
            val targetParams = extraButton.layoutParams as? LinearLayout.LayoutParams
                ?: LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f)
            targetParams.width = 0
            targetParams.height = AssistantUi.dpToPx(targetContext, 48)
            targetParams.weight = 1.0f
            targetParams.marginEnd = AssistantUi.dpToPx(targetContext, 8)
            targetParams.marginStart = 0
            targetParams.topMargin = 0
            extraButton.layoutParams = targetParams
        }
        // At font scale 1.5 or above, the whole captureHeader row is hidden, and the draft button
        // with it.
        val headerVisibility =
            if (targetContext.resources.configuration.fontScale >= 1.5f) View.GONE else View.VISIBLE
        captureHeader.visibility = headerVisibility
        // For example, font scale 1.3 in portrait hides the draft button at screenHeightDp 640 and
        // shows it at 800. A height of 0 falls outside 1..699, so the button stays visible.
        // Landscape always shows it unless the font scale is large.
        val draftVisibility = if (targetContext.resources.configuration.fontScale >= 1.5f) {
            View.GONE
        } else if (!refresh) {
            val screenHeightDp = targetContext.resources.configuration.screenHeightDp
            if (screenHeightDp in 1..699) View.GONE else View.VISIBLE
        } else {
            View.VISIBLE
        }
        draftButton.visibility = draftVisibility
    }

    /**
     * Computes the target's y offset inside the scroll content, then posts a DispatchRunnable
     * carrying that offset. The runnable therefore runs on a later main-thread message, not during
     * this call.
     */
    fun scrollToView(target: View) {
        val scrollView = scrollView
        val scrollChild = scrollView.getChildAt(0)
        // The offset is boxed in an IntRef so the posted runnable receives the same holder the
        // loop filled.
        val y = Ref.IntRef()
        var iterView = target
        // Sum the offsets of the target and its parents up to the scroll content.
        while (iterView !== scrollChild && iterView.parent is View) {
            // For example, a target with top 24 inside a section with top 300 gives y = 324. If
            // the target is not inside the scroll content, the loop climbs to the last View
            // ancestor and sums every top along the way.
            y.element += iterView.top
            iterView = iterView.parent as View
        }
        scrollView.post(DispatchRunnable(this, 20, y))
    }

    /**
     * Shows and enables the switch together, or hides and disables it together. It then rebuilds
     * the caption, whose text can depend on the switch state.
     */
    fun setScreenshotAttached(attached: Boolean) {
        val screenshotToggle = screenshotToggle
        screenshotToggle.isEnabled = attached
        screenshotToggle.visibility = if (attached) View.VISIBLE else View.GONE
        updateCaptureLabel()
    }

    /**
     * Call after textExpanded changes. Each call installs a new AccessibilityHelper wrapping
     * QuickActions code 3, replacing the previous delegate.
     */
    fun updateToggleDescription() {
        val description = if (textExpanded) "Hide the captured text" else "Show / edit the captured text"
        val toggleAction = QuickActions(this, 3)
        val toggleRow: View = toggleRow
        toggleRow.contentDescription = description
        toggleRow.isFocusable = true
        toggleRow.setAccessibilityDelegate(AccessibilityHelper(2, toggleAction))
    }

    fun updateCaptureLabel() {
        // The thumbnail's visibility decides first: if it is not visible, the caption is plain. If
        // it is visible, the switch's checked state picks "SCREENSHOT ATTACHED" or "NO
        // SCREENSHOT". The switch row's own visibility is not consulted.
        val text = if (thumbnailView.visibility != View.VISIBLE) {
            "CAPTURED TEXT"
        } else if (screenshotToggle.switch.isChecked) {
            "CAPTURED TEXT  \u00b7  SCREENSHOT ATTACHED"
        } else {
            "CAPTURED TEXT  \u00b7  NO SCREENSHOT"
        }
        captureCaption.text = text
    }

    // The sheet's scroll view and captured-text box for Java callers (DeferredScroll); the
    // properties are internal, whose Java names are mangled.
    fun scrollBox(): ScrollView = scrollView
    fun textBox(): EditText = capturedTextInput
}
