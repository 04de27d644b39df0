package app.address

import org.junit.Assert.assertEquals
import org.junit.Test

class AddressParserTest {

    @Test
    fun picksStreetCityStateAndPinOutOfAnIndianAddressButNotOutOfProse() {
        val text = "Address: Plot 12, GIDC Estate, Vatva, Ahmedabad, Gujarat 382445\nMobile: 98250 11111"
        assertEquals(
            Address("Plot 12, GIDC Estate, Vatva", "Ahmedabad", "Gujarat", "382445", "India"),
            AddressParser.parseAddress(text, "", emptyList()),
        )
        // A line with a number and a street word that is a request, not an address.
        assertEquals(Address(), AddressParser.parseAddress("We need 2 quotes for the road project, thank you", "", emptyList()))
    }
}
