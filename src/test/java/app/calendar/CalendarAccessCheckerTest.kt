package app.calendar

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarAccessCheckerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun withoutPermissionsNothingIsQueried() {
        val state = CalendarAccessChecker.loadState(app, true, 0)
        assertFalse(state.readGranted)
        assertFalse(state.roomVisible)
        assertEquals(PermissionState.OK, state.providerState)
    }

    @Test
    fun grantedButNoCalendarProviderIsMissing() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val state = CalendarAccessChecker.loadState(app, true, 0)
        assertTrue(state.readGranted && state.writeGranted)
        assertEquals(PermissionState.MISSING, state.providerState)
        assertTrue(state.calendars.isEmpty())
    }
}
