package app.settings

import android.content.Context
import android.widget.TextView
import app.core.LoginResult

/** The account line of the settings: shows the last sign-in's outcome. */
class AccountView(context: Context) : TextView(context) {
    fun show(result: LoginResult) {
        text = result.message
    }
}
