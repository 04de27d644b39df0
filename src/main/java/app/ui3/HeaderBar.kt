/*
 * Builds a screen frame: a full-size body, either a pull-refresh scroll view or a static column,
 * topped by a pinned header strip with an optional back button, a one-line title, trailing action
 * views and a bottom divider. The body is padded at the top by exactly the header height, so
 * content starts below the strip. The header is added last, so it draws over the body. Scroll
 * changes are passed to a HeaderScrollListener that holds this bar. Callers put their views into
 * content.
 */
package app.ui3

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import app.actions.LayoutClickListener
import app.calls.AssistUtils
import app.util.DesignSettings
import app.util.IconViewFactory
import com.synoria.capture.R
import app.media.UiHelpers

class HeaderBar(
    ctx: Context,
    title: CharSequence,
    onBack: (() -> Unit)?,
    trailing: List<View> = emptyList(),
    scrollable: Boolean = true
) : FrameLayout(ctx) {

    /**
     * Theme colors are read once here, and the header parts below take their background, surface,
     * icon, text and border colors from them.
     */
    val theme = DesignSettings.getThemeColorsFor(ctx)
    val titleView: TextView
    val subtitleView: TextView? = null
    private val container: FrameLayout
    val divider: View
    private val contentLayout: LinearLayout
    /**
     * This is null exactly when the bar is built with scrollable set to false.
     */
    val scrollView: PullRefreshScrollView?
    /** [scrollView] under the name My day's pull-to-refresh reads. */
    val scroller: PullRefreshScrollView? get() = scrollView
    val content: LinearLayout get() = contentLayout
    /**
     * The 52dp value in pixels serves both as the header strip's height and as the body's top
     * padding, so the two must stay equal or content will start under or below the strip.
     */
    val headerHeight = DesignSettings.dpToPixels(ctx, 52)
    var callback: PullRefreshDriver? = null

    init {
        setBackgroundColor(theme.background)
        // The 16dp side margin is used for the content padding and for the title's start when
        // there is no back button.
        val baseMargin = DesignSettings.dpToPixels(ctx, 16)

        container = FrameLayout(ctx)

        divider = View(ctx)
        contentLayout = AssistUtils.newVerticalLayout(ctx, LinearLayout.VERTICAL)

        // Scrollable body
        if (scrollable) {
            val scroll = PullRefreshScrollView(ctx)
            // With fill off, the inner column takes the height of its content, so short content is
            // not stretched to the viewport.
            scroll.isFillViewport = false
            scroll.overScrollMode = View.OVER_SCROLL_NEVER
            // With clipping off, the top padding still places content below the header at rest,
            // but scrolled content is drawn in the padding area and passes under the opaque header
            // strip.
            scroll.clipToPadding = false
            scroll.setPaddingRelative(0, headerHeight, 0, 0)
            scroll.isVerticalScrollBarEnabled = false
            scrollView = scroll
            val scrollInner = AssistUtils.newVerticalLayout(ctx, LinearLayout.VERTICAL)

            // Only the scrollable body pads contentLayout, with 16dp sides, 12dp top and 32dp
            // bottom; in the static case contentLayout has no padding.
            contentLayout.setPaddingRelative(
                baseMargin,
                DesignSettings.dpToPixels(ctx, 12),
                baseMargin,
                DesignSettings.dpToPixels(ctx, 32)
            )
            scrollInner.addView(
                contentLayout,
                ThemedViews.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            scroll.addView(scrollInner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

            // Track scrolling for the header
            scroll.setOnScrollChangeListener(HeaderScrollListener(this@HeaderBar))
        } else {
            scrollView = null
            val staticInner = AssistUtils.newVerticalLayout(ctx, LinearLayout.VERTICAL)
            staticInner.setPaddingRelative(0, headerHeight, 0, 0)
            // A zero height with weight 1 makes contentLayout fill all height left under the
            // header padding.
            staticInner.addView(contentLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(staticInner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // The surface fill is opaque, so body content scrolled under the strip is hidden.
        container.setBackgroundColor(theme.surface)

        // Back button
        if (onBack != null) {
            val back = AssistUtils.newGravityLayout(ctx, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL)
            back.setPaddingRelative(DesignSettings.dpToPixels(ctx, 8), 0, DesignSettings.dpToPixels(ctx, 12), 0)
            back.background = ThemedViews.createRippleDrawable(
                Color.TRANSPARENT, ThemedViews.getOverlayColor(theme), 0, ctx
            )
            back.isClickable = true
            back.isFocusable = true
            back.contentDescription = "Back"
            back.isFocusable = true
            back.accessibilityDelegate = HeaderAccessibilityDelegate()
            // The click is routed through LayoutClickListener, which is built with the back button
            // itself and calls onBack.
            back.setOnClickListener(LayoutClickListener(back, { onBack() }, 0))
            // Minimum touch target width
            back.minimumWidth = DesignSettings.dpToPixels(ctx, 48)

            back.addView(IconViewFactory.createIcon(ctx, R.drawable.ic_chevron_left, theme.icon, 24))

            // The button is 48dp tall and at least 48dp wide, centered vertically at the start
            // edge.
            container.addView(back, LayoutParams(
                LayoutParams.WRAP_CONTENT, DesignSettings.dpToPixels(ctx, 48),
                Gravity.START or Gravity.CENTER_VERTICAL
            ))
        }

        // Primary screen title

        titleView = TextStyles.createStyledText(ctx, title, TextStyle2.Title3, theme.text).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            alpha = 1f
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            ViewCompat.setAccessibilityHeading(this, true)
        }
        val titleParams = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.CENTER_VERTICAL
        ).apply {
            // The 48dp start margin matches the back button's minimum width, so the title begins
            // just after the chevron.
            marginStart = if (onBack != null) DesignSettings.dpToPixels(ctx, 48) else baseMargin
            // Room is reserved for each trailing view as 48dp wide plus 8dp; for example, two
            // views give 8 + 96 = 104dp, and none gives 16dp.
            marginEnd = DesignSettings.dpToPixels(ctx, if (trailing.isEmpty()) 16 else 8 + 48 * trailing.size)
        }
        container.addView(titleView, titleParams)

        // Trailing actions
        if (trailing.isNotEmpty()) {
            val trailingGroup = AssistUtils.newGravityLayout(ctx, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL)
            trailingGroup.setPaddingRelative(0, 0, DesignSettings.dpToPixels(ctx, 4), 0)
            trailing.forEach { trailingGroup.addView(it) }
            // The trailing row sits at the end edge and is centered vertically in the strip.
            container.addView(
                trailingGroup,
                LayoutParams(
                    LayoutParams.WRAP_CONTENT, UiHelpers.dpToPx(ctx, 1, 48f).toInt(),
                    Gravity.END or Gravity.CENTER_VERTICAL
                )
            )
        }

        // Bottom divider
        divider.setBackgroundColor(theme.border)
        divider.alpha = 1f
        // The divider is 1 pixel tall, not 1dp, and lies along the header's bottom edge.
        container.addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM))

        // Header bar pinned to the top
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, headerHeight, Gravity.TOP))
    }

    /**
     * Only the text changes, and the title keeps its single-line ellipsized style.
     */
    fun setTitle(s: CharSequence) {
        titleView.text = s
        subtitleView?.text = s
    }
}
