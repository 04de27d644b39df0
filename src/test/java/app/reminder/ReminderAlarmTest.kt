package app.reminder

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import com.synoria.capture.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/** "Remind me" asks a day and a time and sets the reminder alarm for that moment. */
@RunWith(RobolectricTestRunner::class)
class ReminderAlarmTest {

    @Test
    fun remindMeSetsTheAlarmForTheChosenTime() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = AlertDialog.Builder(activity).setTitle("Asha Patel").create().apply { show() }
        ReminderDialogTask(sheet, activity, "Call Asha back", "Kiran Traders: 500 units", "+91 98250 11111", "crm.lead", 1).invoke()

        val day = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1)
        val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
        datePicker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val timePicker = ShadowDialog.getLatestDialog() as TimePickerDialog
        timePicker.updateTime(10, 0)
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val at = day.atTime(LocalTime.of(10, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(at, alarm.triggerAtTime)
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation!!).savedIntent.component!!.className)
    }
}
