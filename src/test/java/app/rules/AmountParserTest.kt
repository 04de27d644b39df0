package app.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AmountParserTest {

    @Test
    fun readsScaledAndTrailingCurrencyAmounts() {
        val r = AmountParser.extractAmounts("Budget ₹5 lakhs, advance 4500 rupees, 2 lakh units")
        assertEquals(listOf(4500.0 to "INR", 500000.0 to "INR"), r.amounts.map { it.value to it.currency })
        assertTrue(r.ambiguous)
    }

    @Test
    fun devanagariDigitsAndOneAmountAreNotAmbiguous() {
        val single = AmountParser.extractAmounts("quote: \u20b9\u0968k")
        assertEquals(listOf(2000.0 to "INR"), single.amounts.map { it.value to it.currency })
        assertFalse(single.ambiguous)
    }

    @Test
    fun aNumberAfterTheCurrencyWordDoesNotTakeTheAmount() {
        val r = AmountParser.extractAmounts("paid 4500 rupees 3 days ago")
        assertEquals(listOf(4500.0 to "INR"), r.amounts.map { it.value to it.currency })
    }

    @Test
    fun formatsIndianAndUsGrouping() {
        assertEquals("1,23,45,678", AmountParser.formatAmount(12345678.0, "INR"))
        assertEquals("1,234,567.50", AmountParser.formatAmount(1234567.5, "USD"))
    }
}
