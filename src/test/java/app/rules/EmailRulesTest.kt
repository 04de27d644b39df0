package app.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EmailRulesTest {

    @Test
    fun cleansAndSuggestsATypoFixWithoutApplyingIt() {
        val r = EmailRules.normalize("  <Sales@Gmial.com>. ")!!
        assertEquals("sales@gmial.com", r.cleaned)
        assertTrue(r.valid)
        assertEquals("sales@gmail.com", r.suggestion)
        assertTrue(r.role)
        assertFalse(r.disposable)
    }

    @Test
    fun tldTypoCountsTowardsDisposableAndBlankGivesNull() {
        val r = EmailRules.normalize("mailto:x@yopmail.con")!!
        assertEquals("x@yopmail.com", r.suggestion)
        assertTrue(r.disposable)
        assertFalse(EmailRules.normalize("a..b@site.com")!!.valid)
        assertNull(EmailRules.normalize("   "))
    }
}
