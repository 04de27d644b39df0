package app.address

import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneExtractorTest {

    @Test
    fun findsLabelledAndCountryCodedMobiles() {
        assertEquals(listOf("+91 98765 43210"), PhoneExtractor.extractPhones("Call me on +91 98765 43210 today"))
        assertEquals(listOf("98765-43210", "022 2345 6789"), PhoneExtractor.extractPhones("Mob 98765-43210, office 022 2345 6789"))
    }

    @Test
    fun linkPhoneComesFirstAndTheSameNumberInTextIsDropped() {
        assertEquals(listOf("919876543210"), PhoneExtractor.extractPhones("wa.me/919876543210 or 98765 43210"))
    }

    @Test
    fun aContactAskingToBeTextedKeepsTheirNumber() {
        assertEquals(listOf("98765 43210"), PhoneExtractor.extractPhones("Please text me on 98765 43210"))
    }

    @Test
    fun fillerDigitsAndIdNumbersAreNotPhones() {
        assertEquals(emptyList<String>(), PhoneExtractor.extractPhones("Mobile: 99999 99999"))
        assertEquals(emptyList<String>(), PhoneExtractor.extractPhones("Aadhaar 2345 6789 0123"))
    }
}
