package app.ui

import android.widget.EditText

/** A login screen as RemoteSyncTask's account sign-in reads it: the server address field. */
internal interface LoginScreen {
    val url: EditText
}
