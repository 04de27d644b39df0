package app.calls

import android.content.Context
import com.synoria.capture.assist.AssistCapture
import app.assist.state.CaptureIntent

/** Adds the chat open on the screen to the lead queue: the assistant reads it, AssistActions 4 queues it. */
object FocusedRecordQueue {
    fun addFocusedRecord(context: Context) {
        AssistCapture.request(context, intent = CaptureIntent.FULL_CAPTURE) { AssistActions(context, 4)(it) }
    }
}
