/*
 * Turns a text result from the login page into an inline message: the JSON-encoded value is
 * decoded to a string, matched by keywords to a DialogMessage with a title and hint, and shown in
 * activity.infoBox in the danger color, or the box is hidden when there is no text.
 */
package app.ui

import android.view.View
import android.webkit.ValueCallback
import app.capture.model.OdooErrors
import app.menu.DialogMessage
import app.util.DesignSettings
import com.synoria.capture.ui.OdooLoginActivity
import org.json.JSONTokener
import java.util.Locale

class LoginResultCallback(val activity: OdooLoginActivity) :
    ValueCallback<String?> {

  override fun onReceiveValue(jsonResult: String?) {
    // The value arrives as JSON text: a quoted string is decoded, while null, numbers, objects or
    // unparsable text all become null.
    val raw: String? = runCatching {
        val value = JSONTokener(jsonResult ?: "null").nextValue()
        if (value is String) value else null
      }.getOrNull()
    // An empty or blank result means no problem, and the box is hidden.
    val body = raw.orEmpty().trim()
    // Maps the login page's message to a title and a hint for the user.
    val problem: DialogMessage? = if (body.isEmpty()) {
      null
    } else {
      // Locale.ROOT keeps matching the same under any device language, such as one with a dotless
      // i.
      val lower = body.lowercase(Locale.ROOT)
      // Rules are tried top down and the first match wins: "Wrong password, too many attempts" is
      // WRONG_PASSWORD, while "Too many login attempts" falls to LOCKED_OUT.
      when {
        lower.contains("wrong login/password") || lower == "access denied"
            || lower.contains("wrong login") || lower.contains("wrong password") ->
          DialogMessage("WRONG_PASSWORD", "Odoo did not accept the e-mail or password.",
              "Check both and try again. Use the same e-mail you use on your Odoo website. If you normally log in with Google or Microsoft, tap that button instead. After several wrong tries Odoo may block you for a few minutes.")
        lower.contains("too many") && (lower.contains("attempt") || lower.contains("failure")
            || lower.contains("login")) ->
          DialogMessage("LOCKED_OUT", "Odoo is blocking logins for a short time.",
              "Too many wrong tries. Wait a few minutes, then try again.")
        lower.contains("authentication code") || lower.contains("verification code")
            || lower.contains("verification failed") || lower.contains("6-digit")
            || lower.contains("invalid code") ->
          DialogMessage("WRONG_CODE", "Odoo did not accept the 6-digit code.",
              "Open your authenticator app and type the current code (it changes every 30 seconds).")
        // Both parts are needed: a message naming a database without "not exist" or "not found"
        // goes on to later rules.
        lower.contains("database") && (lower.contains("not exist") || lower.contains("not found")) ->
          DialogMessage("BAD_DB", "That database was not found on this server.",
              "Go back and choose the database again.")
        lower.contains("password reset") || lower.contains("instructions have been sent")
            || lower.contains("an email has been sent") ->
          DialogMessage("RESET_SENT", "Odoo sent you an e-mail.",
              "Follow its link to set a new password, then log in here.")
        // Text matching no rule goes to the fallback, which shows the body only after passing it
        // through OdooErrors.redact with 140.
        lower.contains("not allowed") || lower.contains("disabled")
            || lower.contains("not activated") || lower.contains("inactive") ->
          DialogMessage("ACCOUNT_BLOCKED", "Odoo says this account cannot log in.",
              "Ask your Odoo administrator to check that the account is active.")
        else ->
          DialogMessage("ODOO_MESSAGE", "Odoo says: ${OdooErrors.redact(140, body)}",
              "Fix what the message says and try again, or ask your Odoo administrator.")
      }
    }
    // Old views are removed first, so each result replaces the message rather than adding to it.
    activity.infoBox.removeAllViews()
    if (problem == null) {
      activity.infoBox.visibility = View.GONE
    } else {
      activity.infoBox.addView(ViewFactory.createText(activity, problem.title, 14.0f, DesignSettings.getThemeColors().danger, true))
      activity.infoBox.addView(ViewFactory.createTextDefaultColor(activity, problem.hint, 12.0f, DesignSettings.getThemeColors().danger, 16))
      activity.infoBox.visibility = View.VISIBLE
    }
  }
}
