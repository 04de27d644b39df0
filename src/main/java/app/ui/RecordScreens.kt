package app.ui

import android.content.Context
import app.capture.model.OdooClient
import app.rules.RuleCapture
import app.service.CalendarServices

/** A record's messages. */
class MessagesScreen(val host: Navigator)

/** The fields of some models with their Odoo definitions, read through [api]. */
class FieldsScreen(val host: Navigator) {
    val api: OdooClient get() = host.client()
}

/** The meeting form of [model] #[recordId], for user [userId]. */
class MeetingForm(val host: Navigator, val model: String, val recordId: Int, val userId: Int)

/** The rule editor, trying its rule on the capture [sample]. */
class RuleScreen(val sample: RuleCapture) {
    fun ruleContext(): RuleCapture = sample
}

/** The events of the chosen phone calendar. */
class EventListScreen(context: Context) {
    val services = CalendarServices(context)
}
