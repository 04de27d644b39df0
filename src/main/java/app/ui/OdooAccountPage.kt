/*
 * Account page for connecting to an Odoo server. `build` creates a scrolling column of views and
 * pre-fills the address from the clipboard, the opening link or the saved connection. `refreshUi`
 * redraws the status, button labels, disconnect button and auth-mode links from `SessionManager`
 * settings, and it runs after `build`, from `onShow` and after each auth change. The page listens
 * to the session while it is shown: `onShow` registers `sessionListener` and `onHide` removes the
 * same instance. The `lateinit` views exist only after `build`, so methods that may run earlier
 * check `isInitialized` first.
 */
package app.ui

import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.calls.ActionClickListener
import app.calls.ActionTask5
import app.calls.ActivityDraft
import app.calls.AssistUtils
import app.calls.ClickHandler
import app.calls.MultiTextWatcher
import app.capture.model.ApiException
import app.capture.model.AuthMode
import app.capture.model.Mode
import app.capture.model.OdooAddress
import app.capture.model.OdooErrors
import app.capture.model.SessionManager
import app.text2.StringUtils
import app.util.DesignSettings

/**
 * With the defaults, an empty `initialUrl` and `autoFill` false, the address is taken from the
 * saved connection or the clipboard.
 */
@Suppress("TooManyFunctions")
class OdooAccountPage(
    val initialUrl: String = "",
    val autoFill: Boolean = false
) : Page() {
    /** The compiled call form (Settings' "Paste Odoo link"): a null address is the default one, and [autoFill] 1 is true. */
    constructor(initialUrl: String?, autoFill: Int) : this(initialUrl ?: "", autoFill == 1)

    /**
     * Set by `build`. `refreshUi` reads `host.context` only when connected, after its `statusView`
     * guard has confirmed that `build` ran.
     */
    lateinit var host: Navigator
    lateinit var urlField: EditText
    lateinit var urlHintView: TextView
    lateinit var switchHintView: TextView
    lateinit var loginButton: TextView
    lateinit var statusView: TextView
    lateinit var modeRow: LinearLayout
    lateinit var resultView: TextView
    lateinit var disconnectButton: TextView
    @JvmField
    var confirmingDisconnect = false
    var lastUrl: String? = null
    /**
     * When true, `onShow` clears the result text. `showResult` resets it to false.
     */
    @JvmField
    var resultPending = false
    /**
     * Kept as one stored lambda so that `onHide` removes exactly the instance `onShow` added. A
     * new lambda each time would never match.
     */
    val sessionListener: (Mode) -> Unit = { ActivityDraft(22, this)(it) }

    override fun getTitle() = "Odoo account"

    /**
     * Registers the listener, clears a stale result if one is flagged, then redraws from the
     * current settings.
     */
    override fun onShow() {
        SessionManager.addListener(sessionListener)
        if (resultPending && ::resultView.isInitialized) {
            resultView.setText("")
            resultPending = false
        }
        refreshUi()
    }

    override fun onHide() {
        SessionManager.getStore().listeners.remove(sessionListener)
    }

    override fun build(host: Navigator): View {
        this.host = host
        val context = host.context
        val column = AssistUtils.newVerticalLayout(context, 1)
        // `setPadding` takes left, top, right and bottom, so this is 16/12/16/24 dp.
        column.setPadding(
            AssistantUi.dpToPx(context, 16), AssistantUi.dpToPx(context, 12),
            AssistantUi.dpToPx(context, 16), AssistantUi.dpToPx(context, 24)
        )

        statusView = AssistantUi.createText(context, "", 15.0f, DesignSettings.colors().textPrimary, true)
        val statusBox = AssistantUi.createPaddedLayoutDefault(context, DesignSettings.colors().surface)
        statusBox.addView(statusView)
        column.addView(statusBox)

        val urlLabel = AssistantUi.createText(context, "Your Odoo web address", 12.0f, DesignSettings.colors().textSecondary, true)
        AssistantUi.setMargins(urlLabel, context, 16, 4, null, null, 24)
        column.addView(urlLabel)

        urlField = AssistantUi.createEditTextDefault(context, "https://yourcompany.odoo.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        column.addView(urlField)

        urlHintView = AssistantUi.createTextDefaultColor(context, "", 12.0f, DesignSettings.colors().textSecondary, 16)
        AssistantUi.setMargins(urlHintView, context, 4, null, null, null, 28)
        column.addView(urlHintView)

        // Hidden until `updateSwitchHint` finds that the typed address differs from the connected
        // one.
        switchHintView = AssistantUi.createText(context, "", 13.0f, DesignSettings.colorsFor(context).warning, true)
        AssistantUi.setMargins(switchHintView, context, 6, null, null, null, 28)
        switchHintView.visibility = View.GONE
        column.addView(switchHintView)

        // Added before the prefill below, so the watcher also fires when `setText` fills the
        // field.
        urlField.addTextChangedListener(MultiTextWatcher(3, this))

        // The integer given to `LoginAction` tells this page's buttons apart: 0 here, 1 to 3 for
        // test, compatibility and disconnect, and 4 and 5 for the mode links.
        loginButton = AssistantUi.createClickableText(context, "Log in", true, LoginAction(this, 0))
        AssistantUi.setMargins(loginButton, context, 10, null, null, null, 28)
        column.addView(loginButton)

        val why = AssistantUi.createTextDefaultColor(context, WHY_TEXT, 12.0f, DesignSettings.colors().textSecondary, 16)
        AssistantUi.setMargins(why, context, 6, null, null, null, 28)
        column.addView(why)

        val hint = AssistantUi.createTextDefaultColor(context, PASSWORD_MANAGER_HINT, 12.0f, DesignSettings.colors().textSecondary, 16)
        AssistantUi.setMargins(hint, context, 6, null, null, null, 28)
        column.addView(hint)

        val pasteUrl = AssistantUi.createText(context, "Paste an Odoo link from the clipboard", 13.0f, AssistantUi.linkColor(), true)
        AssistantUi.setMargins(pasteUrl, context, 8, null, null, null, 28)
        pasteUrl.setOnClickListener(ActionClickListener(this, 6, context))
        column.addView(pasteUrl)

        // The API-key section starts hidden. Only `apiToggle`'s `ClickHandler` is given a
        // reference to it.
        val apiSection = AssistantUi.createPaddedLayoutDefault(context, DesignSettings.colors().card).apply { visibility = View.GONE }
        val loginField = AssistantUi.createEditTextDefault(context, "Odoo login (e-mail)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val keyField = AssistantUi.createEditTextDefault(context, "API key", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val dbField = AssistantUi.createEditTextDefault(context, "Database (leave empty to detect)")
        apiSection.addView(loginField)
        AssistantUi.setMargins(keyField, context, 8, null, null, null, 28)
        apiSection.addView(keyField)
        AssistantUi.setMargins(dbField, context, 8, null, null, null, 28)
        apiSection.addView(dbField)
        // `ActionTask5` receives the three fields themselves, so it can read their text when
        // clicked and not now.
        val saveKeyButton = AssistantUi.createClickableText(context, "Use API key", false,
            ActionTask5(this, loginField, keyField, dbField, 8))
        AssistantUi.setMargins(saveKeyButton, context, 8, null, null, null, 28)
        apiSection.addView(saveKeyButton)

        val apiToggle = AssistantUi.createText(context, "Use an API key instead", 13.0f, AssistantUi.linkColor(), true)
        AssistantUi.setMargins(apiToggle, context, 16, null, null, null, 28)
        apiToggle.setOnClickListener(ClickHandler(5, apiSection))
        column.addView(apiToggle)
        AssistantUi.setMargins(apiSection, context, 6, null, null, null, 28)
        column.addView(apiSection)

        // Left empty here. `refreshUi` fills it with mode links when connected.
        modeRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        AssistantUi.setMargins(modeRow, context, 12, null, null, null, 28)
        column.addView(modeRow)
        
        val testButton = AssistantUi.createClickableText(context, "Test connection", false, LoginAction(this, 1))
        AssistantUi.setMargins(testButton, context, 16, null, null, null, 28)
        column.addView(testButton)
        
        val compatButton = AssistantUi.createClickableText(context, "Compatibility check", false, LoginAction(this, 2))
        AssistantUi.setMargins(compatButton, context, 8, null, null, null, 28)
        column.addView(compatButton)
        
        resultView = AssistantUi.createTextDefaultColor(context, "", 13.0f, DesignSettings.colors().textPrimary, 16)
        AssistantUi.setMargins(resultView, context, 10, null, null, null, 28)
        // Selectable so the user can copy the text, including the Reference line from
        // `describeError`.
        resultView.setTextIsSelectable(true)
        column.addView(resultView)
        
        disconnectButton = AssistantUi.createClickableText(context, "Disconnect", false, LoginAction(this, 3))
        AssistantUi.setMargins(disconnectButton, context, 24, null, null, null, 28)
        column.addView(disconnectButton)

        // Null when no connection is stored.
        val existing = SessionManager.getStore().getConnection()

        // A blank `initialUrl` gives null. Otherwise it uses the base URL of an Odoo address found
        // in the text, or the raw text if none is found.
        val intentUrl = initialUrl.takeIf { !StringUtils.isBlank(it) }
            ?.let { OdooAddress.findOdooUrl(it)?.baseUrl ?: it }
        when {
            autoFill -> {
                val clip = readClipboardUrl(context)
                if (clip != null) {
                    urlField.setText(clip)
                    urlHintView.setText(CLIPBOARD_HINT)
                } else {
                    // With no clipboard link, the saved address is used if present. The
                    // missing-clipboard hint is shown either way.
                    val saved = existing?.baseUrl?.takeIf { it.isNotEmpty() }
                    if (saved != null) urlField.setText(saved)
                    urlHintView.setText(NO_CLIPBOARD_HINT)
                }
            }
            intentUrl != null -> {
                urlField.setText(intentUrl)
                urlHintView.setText(INTENT_HINT)
            }
            // A saved address is filled without a hint.
            existing?.baseUrl?.isNotEmpty() == true -> urlField.setText(existing.baseUrl)
            else -> readClipboardUrl(context)?.let { clip ->
                urlField.setText(clip)
                urlHintView.setText(CLIPBOARD_HINT)
            }
        }

        // Runs once the views exist, so the `isInitialized` guard passes.
        refreshUi()

        val scroller = ScrollView(context)
        scroller.addView(column)
        scroller.setBackgroundColor(DesignSettings.colors().background)

        return scroller
    }

    /**
     * Does nothing until `build` has assigned `statusView`. This covers calls from `onShow` or the
     * session listener that arrive earlier.
     */
    fun refreshUi() {
        if (!::statusView.isInitialized) return
        val s = SessionManager.getSettings()
        val connected = s.connected
        val sessionMode = s.mode == AuthMode.SESSION

        updateSwitchHint()

        statusView.setText(
            s.describeStatus()
        )
        // Not connected gives secondary text. Connected with a lost session gives error. Connected
        // otherwise gives success.
        statusView.setTextColor(if (!connected) DesignSettings.colors().textSecondary else if (s.sessionLost) DesignSettings.colors().error else DesignSettings.colors().success)

        // "Log in again" appears only when connected, in SESSION mode and with the session lost.
        // API-key mode always shows "Log in with Odoo".
        loginButton.setText(
            if (connected && sessionMode && s.sessionLost) "Log in again" else "Log in with Odoo"
        )

        disconnectButton.setVisibility(if (connected) View.VISIBLE else View.GONE)
        disconnectButton.setText(if (confirmingDisconnect) "Tap again to confirm" else "Disconnect and forget everything")

        // Cleared on every call so repeated refreshes do not stack links. When disconnected the
        // row stays empty.
        modeRow.removeAllViews()
        if (connected) {
            val ctx = host.context
            modeRow.addView(AssistantUi.createLinkLabel(ctx, "Browser login", sessionMode, LoginAction(this, 4)))
            // Each link's flag is true for the mode currently in use, so at most one of the two is
            // true.
            val apiLink = AssistantUi.createLinkLabel(ctx, "API key", s.mode == AuthMode.APIKEY, LoginAction(this, 5))
            AssistantUi.setMargins(apiLink, ctx, null, null, 8, null, 22)
            modeRow.addView(apiLink)
        }
    }

    /**
     * A null `success` means neutral text colour, used for progress lines.
     */
    fun showResult(text: String, success: Boolean?) {
        resultPending = false
        resultView.setText(text)
        resultView.setTextColor(
            when (success) {
                true -> DesignSettings.colors().success
                false -> DesignSettings.colors().error
                null -> DesignSettings.colors().textPrimary
            }
        )
    }

    /** A progress line (the connect step's "Connecting…"), shown as a [showResult]. */
    fun setStatus(text: String, success: Boolean?) = showResult(text, success)

    /** After a connect attempt: the page shows the connection as it now stands. */
    fun finish() = refreshUi()

    /**
     * The result message is shown only when `setAuthMethod` does not throw. An `ApiException`
     * becomes an error message, other exceptions propagate, and `refreshUi` runs after both
     * outcomes it handles.
     */
    fun applyAuthMode(target: AuthMode) {
        try {
            SessionManager.getStore().setAuthMethod(target)
            showResult("Now using ${if (target == AuthMode.SESSION) "your browser login." else "the API key."}", true)
        } catch (e: ApiException) {
            showResult(describeError(e), false)
        }
        refreshUi()
    }

    /**
     * Returns early before `build`.
     */
    fun updateSwitchHint() {
        if (!::switchHintView.isInitialized || !::urlField.isInitialized) return
        val s = SessionManager.getSettings()
        val current = s.baseUrl
        val typed = urlField.getText().toString().trim()
        // The hint appears only when connected with a non-empty base URL and the field is not
        // blank. An address that `normalize` rejects counts as not switching. The comparison with
        // the stored URL is an exact, case-sensitive `equals`.
        val switching = s.connected && current.isNotEmpty() && typed.isNotEmpty() &&
            runCatching { OdooAddress.normalize(typed) }.getOrNull()?.let { !it.equals(current) } == true
        switchHintView.visibility = if (switching) View.VISIBLE else View.GONE
        if (switching) {
            switchHintView.text =
                "This is a different Odoo from the one you are connected to (" +
                    StringUtils.stripPrefix(StringUtils.stripPrefix(current, "https://"), "http://") +
                    "). Logging in will switch to it; your current login is replaced."
        }
    }

    companion object {
        private const val CLIPBOARD_HINT = "Filled from the link you copied."
        private const val INTENT_HINT = "Filled from the Odoo link you opened or shared."
        private const val NO_CLIPBOARD_HINT = "There is no Odoo link on the clipboard. Copy the address of your Odoo from the browser first."

        private const val WHY_TEXT =
            "You log in on your own Odoo page (single sign-on and two-step codes work). " +
                "This app never sees your password."
        private const val PASSWORD_MANAGER_HINT =
            "Android does not let this app read the login of your browser or of the Odoo app, " +
            "so you log in once here. A password manager can fill your e-mail and password in " +
            "one tap. Tip: open an Odoo link from your browser or a message and choose Odoo " +
            "Quick Capture, or share the link here: the address is filled in for you."

        /**
         * Reads only the first clip item as text, using an empty string when there is none. It
         * returns the base URL of an Odoo address found in it, or null.
         */
        fun readClipboardUrl(context: Context): String? = try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val text = clipboard.primaryClip
                ?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)
                ?.coerceToText(context)
                ?.toString().orEmpty()
            OdooAddress.findOdooUrl(text)?.baseUrl
        } catch (e: Exception) {
            null
        }

        /**
         * Gives three lines: the message, the next step, and "Reference " followed by the
         * reference from `OdooErrors.describe`.
         */
        fun describeError(e: Throwable): String {
            val info = OdooErrors.describe(e)
            return "${info.message}\n${info.next}\nReference ${info.ref}"
        }

        /** [describeError] under the name the API-key connect uses. */
        fun errorText(e: Throwable): String = describeError(e)
    }
}
