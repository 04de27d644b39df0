package app.calls

import android.widget.EditText
import app.ui.ConnectPage
import app.ui.Navigator
import app.ui.SuspendAction3
import app.rules.CaptureActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The kinds of [ActionTask] that launch a SuspendAction3 body (8: the account page's API-key
 * connect, 9: CaptureActions' calendar add, 10: the meeting save's Undo), moved here unchanged with
 * ActionTask's fields and constructors, so ActionTask's other callers do not wait for SuspendAction3.
 */
class ActionTask5 : () -> Unit {
    val kind: Int
    val subject: Any?
    val third: Any?
    val first: Any?
    val second: Any?

    constructor(subject: Any?, first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.subject = subject
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * The same as the constructor above, but with third typed as String and passed before second.
     */
    constructor(subject: Any?, first: Any?, third: String, second: Any?, kind: Int) {
        this.kind = kind
        this.subject = subject
        this.first = first
        this.third = third
        this.second = second
    }

    override fun invoke(): Unit = when (kind) {
        8 -> {
            val page = subject as ConnectPage
            val serverInput = first as EditText
            val passwordInput = second as EditText
            val loginInput = third as EditText
            val server = serverInput.text.toString()
            val password = passwordInput.text.toString()
            val login = loginInput.text.toString()
            page.setStatus("Connecting\u2026", null)
            page.host.scope().launch(block = SuspendAction3(page, login, server, password, null, 0))
            // The password was read into a local before launching, so clearing the field does not
            // affect the connect attempt.
            passwordInput.setText("")
            Unit
        }
        9 -> {
            val source = subject as CaptureActions
            (source.scope as CoroutineScope).launch(block = SuspendAction3(first, third, second, source, null, 2))
            Unit
        }
        10 -> {
            val navigator = subject as Navigator
            navigator.scope().launch(block = SuspendAction3(first, second, navigator, third, null, 3))
            Unit
        }
        else -> Unit
    }
}
