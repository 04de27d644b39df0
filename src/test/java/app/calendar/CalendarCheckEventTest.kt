package app.calendar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.os.Looper
import android.view.View
import app.address.Extraction
import app.address.LeadExtractor
import app.ui.CalendarCheckScreen
import app.ui.clickText
import app.ui.connect
import app.ui.findText
import app.ui.idleUntil
import app.ui.openBlank
import app.ui.pickType
import app.ui.simpleField
import app.ui.startMain
import app.ui.texts
import app.ui.waitUntil
import com.synoria.capture.service.OverlayService
import com.synoria.capture.OdooSetting
import odoo.OdooServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import outbox.AppContainer
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/** Calendar check: the phone's calendars come through CalendarContract, and its test adds an event, reads it back and removes it. */
@RunWith(RobolectricTestRunner::class)
class CalendarCheckEventTest {
    private val odoo = OdooServer(0).apply { start() }

    @After fun stop() { odoo.stop() }

    @Test
    fun calendarCheckFindsTheGoogleCalendarAndItsTestEventIsReadBack() {
        connect(odoo)
        val phone = phoneCalendar()

        val activity = startMain()
        activity.navigateTo(CalendarCheckScreen())
        val root = activity.window.decorView
        val shown = waitUntil(activity, 20) { t -> "Check that it works" in t }
        assertTrue(shown.toString(), shown.any { it.startsWith("Events go to \"asha@gmail.com\"") })
        assertTrue(clickText(root, "Check that it works"))
        val after = waitUntil(activity, 20) { t -> t.any { it.startsWith("It works") || it.startsWith("The test event") } }
        assertTrue(after.toString(), "It works: a test event was added to Work, read back and removed again." in after)
        assertEquals(1, phone.inserted)
        assertEquals(0, phone.db.query("events", null, null, null, null, null, null).use { it.count })
    }

    /** The sheet's Calendar type, saved in the default Saving mode, makes the phone's event and nothing in the outbox. */
    @Test
    fun aCalendarTypeSaveMakesThePhoneEventAndNoOutboxEntry() {
        connect(odoo)
        OdooSetting.saving(RuntimeEnvironment.getApplication(), true)
        val phone = phoneCalendar()
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(OverlayService::class.java).create().startCommand(0, 1)
        try {
            val panel = openBlank(service.get(), "task")
            assertTrue(pickType(panel, "Calendar"))
            val root = panel.root!!
            idleUntil { "Start *" in texts(root) }
            simpleField(root, "Title *").setText("Boiler audit at Ankleshwar")
            val start = findText(root, "Start *")!!.parent.parent as View
            val end = findText(root, "End *")!!.parent.parent as View
            assertTrue(clickText(start, "Tomorrow") && clickText(start, "10:00") && clickText(end, "Tomorrow") && clickText(end, "14:00"))
            assertTrue(clickText(root, "Save"))
            idleUntil { texts(root).any { it.startsWith("Added to Google Calendar: \"") } }
            assertTrue(texts(root).toString(), texts(root).any { it.startsWith("Added to Google Calendar: \"") && it.endsWith("(asha@gmail.com)") })
            val at = { hour: Int -> LocalDate.now().plusDays(1).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
            val events = phone.db.query("events", arrayOf("title", "dtstart", "dtend"), null, null, null, null, null).use { c ->
                generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getLong(1), c.getLong(2)) else null }.toList() }
            assertEquals(listOf(Triple("Boiler audit at Ankleshwar", at(10), at(14))), events)
            assertEquals(emptyList<Any>(), AppContainer.outboxQueue.all())
            // A full success closes the sheet, as after a save.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertNull(service.get().panel)
        } finally {
            service.destroy()
        }
    }

    /** A capture with no date or time, taken at 23:30, suggests the next full hour: midnight of the next day. */
    @Test
    fun aLateCaptureSuggestsTheNextHourOfTomorrow() {
        val now = LocalDate.now().atTime(23, 30)
        assertEquals(LocalDate.now().plusDays(1).atStartOfDay(), LeadExtractor.suggestedStart(Extraction(), now))
    }

    /** The phone's calendar provider with its Google calendar "Work", and the calendar permissions granted. */
    private fun phoneCalendar(): PhoneCalendar {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val phone = Robolectric.buildContentProvider(PhoneCalendar::class.java).create(CalendarContract.AUTHORITY).get()
        phone.db.insert("calendars", null, ContentValues().apply {
            put("calendar_displayName", "Work"); put("account_name", "asha@gmail.com"); put("account_type", "com.google")
            put("calendar_access_level", 700); put("visible", 1); put("sync_events", 1); put("isPrimary", 1); put("ownerAccount", "asha@gmail.com")
        })
        return phone
    }

    /** The phone's calendar provider: its calendars, events, reminders and attendees tables in SQLite. */
    class PhoneCalendar : ContentProvider() {
        lateinit var db: SQLiteDatabase
        var inserted = 0

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT, account_type TEXT, " +
                "calendar_access_level INTEGER, visible INTEGER, sync_events INTEGER, isPrimary INTEGER, ownerAccount TEXT)")
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT, " +
                "dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER, hasAlarm INTEGER, hasAttendeeData INTEGER, organizer TEXT, " +
                "dirty INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, _sync_id TEXT)")
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)")
            db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeEmail TEXT, attendeeRelationship INTEGER)")
            return true
        }

        private fun where(uri: Uri, selection: String?): String? {
            val id = uri.pathSegments.getOrNull(1) ?: return selection
            return "_id=$id" + if (selection == null) "" else " AND ($selection)"
        }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            db.query(uri.pathSegments[0], projection, where(uri, selection), args, null, null, sort)

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            if (uri.pathSegments[0] == "events") inserted++
            return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.pathSegments[0], null, values))
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
            db.update(uri.pathSegments[0], values, where(uri, selection), args)

        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
            db.delete(uri.pathSegments[0], where(uri, selection), args)

        override fun getType(uri: Uri): String? = null
    }
}
