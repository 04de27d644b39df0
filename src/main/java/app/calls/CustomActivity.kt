package app.calls

import app.capture.model.IdNameRecord

/**
 * Equality and copy() cover all five fields; date and time stay as text.
 */
data class CustomActivity(
    val type: ActivityTypeOpt?,
    val dateText: String,
    val timeText: String,
    val summary: String,
    val assignee: IdNameRecord?)
{
    companion object {
        /** The compiled copy() call form: each set bit of [mask] keeps [src]'s value for that property. */
        @JvmStatic
        fun copy(src: CustomActivity, type: ActivityTypeOpt?, dateText: String?, timeText: String?, summary: String?,
            assignee: IdNameRecord?, mask: Int): CustomActivity = CustomActivity(
            if (mask and 1 != 0) src.type else type, if (mask and 2 != 0) src.dateText else dateText!!,
            if (mask and 4 != 0) src.timeText else timeText!!, if (mask and 8 != 0) src.summary else summary!!,
            if (mask and 16 != 0) src.assignee else assignee)
    }
}
