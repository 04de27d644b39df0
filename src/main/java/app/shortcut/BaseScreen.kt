package app.shortcut

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import app.action.NavigationAction
import app.home.Page
import app.ui.Navigator
import app.ui3.HeaderBar
import app.ui3.ThemeColors
import app.ui3.fullWidth
import app.util.getThemeColorsFor

/**
 * Common shape of the screens: a header bar over a vertical body
 * column. Each subclass fills that column from [render].
 */
abstract class BaseScreen : Page() {
    /**
     * These are set only in build. Reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var host: Navigator
    lateinit var body: LinearLayout
    lateinit var scaffold: HeaderBar

    abstract fun render()

    /**
     * Resolved again from the host context on every access.
     */
    val theme: ThemeColors
        get() = getThemeColorsFor(hostContext)

    /** [theme], under the name the screens' code also uses. */
    fun createTheme(): ThemeColors = theme

    val hostContext: Context
        get() = host.context

    /** The same context, under the names the screens' code also uses. */
    val context: Context
        get() = hostContext

    val hostingContext: Context
        get() = hostContext

    /**
     * Adds an empty view to [body], sized from [i] dp.
     */
    fun addSpacer(i: Int) {
        // The spacer size is converted from dp to pixels and truncated. For example, 8 dp at
        // density 2.0 gives 16 px.
        body.addView(
            View(hostContext),
            fullWidth(
                1,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    i.toFloat(),
                    hostContext.resources.displayMetrics
                ).toInt()
            )
        )
    }

    /**
     * Build the header bar over a fresh body column and delegate to [render].
     */
    override fun build(host: Navigator): View {
        this.host = host
        scaffold = HeaderBar(
            host.context,
            title,
            { NavigationAction(host, 4).invoke() },
            emptyList()
        ).also { bar -> body = bar.content }
        render()
        return scaffold
    }

    /**
     * Shows [msg] through the host.
     */
    fun showMessage(msg: String) {
        host.setTitle(msg)
    }

    /**
     * Asks [title] / [message] with Cancel and [confirmLabel]; [onConfirm] runs on the confirm
     * button, drawn in the danger colour when [destructive].
     */
    fun showConfirmDialog(title: String, message: String, confirmLabel: String, destructive: Boolean, onConfirm: () -> Unit) {
        val dialog = android.app.AlertDialog.Builder(hostContext).setTitle(title).setMessage(message)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(confirmLabel) { _, _ -> onConfirm() }
            .show()
        if (destructive) dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.setTextColor(theme.danger)
    }

    /**
     * Re-render when the screen is shown again after it was built.
     */
    override fun onShow() {
        // onShow can arrive before build. Rendering is skipped until the body exists.
        if (this::body.isInitialized) {
            render()
        }
    }
}
