package app.rules

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NaturalDateParserTest {

    private val now = ZonedDateTime.of(2026, 12, 16, 9, 0, 0, 0, ZoneId.of("Asia/Kolkata"))

    @Test
    fun readsRelativeDaysWeekdaysAndTimes() {
        val hit = NaturalDateParser.parseOne("call tomorrow at 5pm", now, DateSource.TYPED)!!
        assertEquals(LocalDate.of(2026, 12, 17), hit.date)
        assertEquals(LocalTime.of(17, 0), hit.time)
        assertEquals("tomorrow at 5pm", hit.matched)
        assertEquals(LocalDate.of(2026, 12, 21), NaturalDateParser.parseOne("next monday", now, DateSource.TYPED)!!.date)
        assertEquals(LocalDate.of(2026, 12, 19), NaturalDateParser.parseOne("in 3 days", now, DateSource.TYPED)!!.date)
    }

    @Test
    fun hindiKalWithAnHourIsTomorrowAfternoonButMarkedUncertain() {
        val hit = NaturalDateParser.parseOne("kal 4 baje", now, DateSource.TYPED)!!
        assertEquals(LocalDate.of(2026, 12, 17), hit.date)
        assertEquals(LocalTime.of(16, 0), hit.time)
        assertTrue(hit.ambiguous && hit.timeGuessed)
    }

    @Test
    fun chaarIsFour() {
        assertEquals(LocalTime.of(16, 0), NaturalDateParser.parseOne("kal chaar baje", now, DateSource.TYPED)!!.time)
    }

    @Test
    fun pastDatesAreNoFollowUp() {
        assertNull(NaturalDateParser.parseOne("yesterday", now, DateSource.TYPED))
    }
}
