package app.calls

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.ui.RecordPage
import o5.a_2

/**
 * A contact button: kinds 0 and 3 open the dialer with a number, kind 1 opens WhatsApp for a
 * number, kind 2 opens a wa.me link as given. The call history uses kinds 0 and 1, a record page
 * kinds 2 and 3.
 */
class ContactActionTask(private val target: String, private val context: Context, private val kind: Int) : a_2 {

    constructor(number: String, screen: CallsScreen, context: Context, kind: Int) : this(number, context, kind)

    constructor(page: RecordPage, context: Context, target: String, kind: Int) : this(target, context, kind)

    override fun a(): Any {
        val intent = when (kind) {
            0, 3 -> Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", target, null))
            // wa.me takes the digits only: "+91 98765-43210" becomes "919876543210".
            1 -> Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + target.filter { it.isDigit() }))
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(target))
        }
        // NEW_TASK because the context may be the application or a service.
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No app on this phone can open this.", Toast.LENGTH_SHORT).show()
        }
        return Unit
    }
}
