package app.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.calls.NavAction
import app.ui3.Density
import app.ui3.HeaderBar
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemeColors
import app.ui3.ThemedViews
import app.util.DesignSettings

/** A detail screen: header plus a content area rebuilt whenever the page is shown. */
abstract class DetailPage : Page() {

    lateinit var host: Navigator

    /** The empty content area — refresh() fills it. */
    lateinit var body: LinearLayout

    /**
     * True only between build() and the next onShow(), so the first show skips the refresh that
     * build() already did.
     */
    private var shown = false

    override fun build(host: Navigator): View {
        this.host = host
        val shell = HeaderBar(host.context, title, { NavAction(host, 14).invoke() })
        body = shell.content
        // body must be assigned before this call, because refresh() fills it.
        refresh()
        shown = true
        return shell
    }

    val style: ThemeColors get() = DesignSettings.themeColorsFor(context)

    val context: Context get() = host.context

    /** [context] under the name BaseScreen gives it (NotificationPermissionAction calls both). */
    val hostContext: Context get() = context

    /** Repopulate the body from current data. Called from build() and on later shows. */
    abstract fun refresh()

    /**
     * Densities other than COMFORTABLE scale the height with a floor of 2. For example, 24 at
     * scale 0.75 gives 18, and 1 at scale 0.5 gives 2.
     */
    fun addSpacer(height: Int = 24) {
        val d = DesignSettings.getDensity()
        body.addView(
            View(context),
            ThemedViews.createLayoutParams(
                1,
                DesignSettings.dimensionToPixels(
                    context,
                    if (d != Density.COMFORTABLE) Math.max(2, (height * d.scale).toInt()) else height,
                ),
                4,
            ),
        )
    }

    /** Small grey group label with real spacing above it, separating a screen's sections. */
    fun addSubhead(group: String) {
        // Blank labels are silently dropped.
        if (group.isBlank()) return
        body.addView(TextStyles.newText(context, group, TextStyle2.Subhead, style.subtleText).apply {
            setPaddingRelative(
                DesignSettings.dimensionToPixels(context, 4),
                0,
                DesignSettings.dimensionToPixels(context, 4),
                DesignSettings.dimensionToPixels(context, 8),
            )
        }, ThemedViews.createLayoutParams(0, 0, 7))
    }

    override fun onShow() {
        if (shown) {
            // build() already drew this page once; only refresh on subsequent shows.
            shown = false
            return
        }
        // Guards against a show before build() has set body.
        if (::body.isInitialized) refresh()
    }
}
