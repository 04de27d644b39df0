/*
 * Works out a driving destination for a record of one of the supported models, using an OdooClient
 * for every lookup. It first asks which fields the model has, then reads only those. Calendar
 * events give just their location text. Other records try their own address first, then a linked
 * customer, then that customer's parent company. The result is a FoundAddress, with coordinates
 * only when they come from a customer record, or a MissingAddress carrying a message for the user.
 */
package app.directions

import app.capture.model.OdooClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Where to drive to for a record: its own address, or failing that the
 * customer's (or the customer's parent company's).
 */
object Directions {

    /** Reads the record, and if needed its customer, through [client]. */
    fun directionsFor(client: OdooClient, model: String, recordId: Int): AddressResult {
        // This check runs before any call to the client, so unsupported models cost no requests.
        if (!supportsDirections(model)) {
            return MissingAddress("Directions are not available for this kind of record.")
        }

        // The field names are used to filter every later read, so the read never asks for a field
        // the model lacks.
        val availableFields: Set<String> = client.fieldsGet(model).keys().asSequence().toSet()
        val isCalendar = model == "calendar.event"

        if (isCalendar) {
            val event = client.read(
                model = model,
                ids = listOf(recordId),
                fields = listOf("location"),
            ).optJSONObject(0)
            val location = readText("location", event)
            return if (location.isBlank()) {
                MissingAddress("This meeting has no location. Add one in Odoo, then try again.")
            } else {
                FoundAddress(text = location, lat = null, lng = null)
            }
        }

        val partnerFields = listOf("partner_shipping_id", "partner_id")
            .filter { availableFields.contains(it) }
        val ownAddressFields = addressFields.filter { availableFields.contains(it) }
        val ownFields = ownAddressFields + partnerFields
        val record = client.read(
            model = model,
            ids = listOf(recordId),
            fields = ownFields,
        ).optJSONObject(0)
        // A res.partner record skips its own-address step, so it falls through to the customer
        // path with its own id, where its coordinates are also read.
        val own = if (model == "res.partner") "" else formatAddress(record)
        if (!own.isBlank()) {
            return FoundAddress(text = own, lat = null, lng = null)
        }

        // Link fields are read as [id, name] arrays; any other value gives 0 and is skipped.
        // partner_shipping_id wins over partner_id, e.g. false and [7, "Acme"] gives 7.
        val partnerId = (if (model == "res.partner") recordId else {
            partnerFields.firstNotNullOfOrNull { field ->
                ((record?.opt(field) as? JSONArray)?.optInt(0) ?: 0).takeIf { it > 0 }
            }
        }) ?: 0
        if (partnerId <= 0) {
            return MissingAddress("There is no address on this record and no customer to take it from.")
        }

        val partnerAvailable = client.fieldsGet("res.partner").keys().asSequence().toSet()
        val partnerAddressFields = addressFields.filter { partnerAvailable.contains(it) }
        val partnerOptionalGetters = listOf("partner_latitude", "partner_longitude", "parent_id")
            .filter { partnerAvailable.contains(it) }
        val partnerRequire = partnerAddressFields + partnerOptionalGetters
        var partnerRecord = client.read(
            model = "res.partner",
            ids = listOf(partnerId),
            fields = partnerRequire,
        ).optJSONObject(0)
        var fromPartner = formatAddress(partnerRecord)
        // Customer has no address of their own -> fall back to their parent
        // company's address.
        if (fromPartner.isBlank()) {
            // The fallback goes up one level only and reads the parent with the same field list.
            val parentId = ((partnerRecord?.opt("parent_id") as? JSONArray)?.optInt(0) ?: 0).takeIf { it > 0 }
            if (parentId != null && parentId > 0) {
                partnerRecord = client.read(
                    model = "res.partner",
                    ids = listOf(parentId),
                    fields = partnerRequire,
                ).optJSONObject(0)
                fromPartner = formatAddress(partnerRecord)
            }
        }
        if (fromPartner.isBlank()) {
            return MissingAddress("The customer has no address in Odoo yet.")
        }

        // Coordinates come from whichever record supplied the text, which is the parent after a
        // fallback.
        val lat = readCoordinate("partner_latitude", partnerRecord)
        val lng = readCoordinate("partner_longitude", partnerRecord)
        return FoundAddress(text = fromPartner, lat = lat, lng = lng)
    }

    fun supportsDirections(model: String): Boolean =
        model in setOf(
            "crm.lead", "res.partner", "hr.applicant", "helpdesk.ticket",
            "project.task", "sale.order", "calendar.event", "account.move",
        )

    /**
     * Non-empty parts joined as `street, street2, city zip, state, country`;
     * empty when street, street2, city and zip are all blank.
     */
    fun formatAddress(record: JSONObject?): String {
        val street = readText("street", record)
        val street2 = readText("street2", record)
        val city = readText("city", record)
        val zip = readText("zip", record)
        // For link fields, index 1 of the array holds the display name.
        val state = (record?.opt("state_id") as? JSONArray)?.optString(1) ?: ""
        val country = (record?.opt("country_id") as? JSONArray)?.optString(1) ?: ""

        // City and zip share one part, e.g. "Lyon" and "69001" become "Lyon 69001".
        val cityZip = listOf(city.trim(), zip.trim()).filter { it.isNotEmpty() }.joinToString(" ")
        val parts = listOf(street.trim(), street2.trim(), cityZip, state.trim(), country.trim())
            .filter { it.isNotEmpty() }
        val raw = listOf(street, street2, city, zip)
        // State and country alone don't count as an address, e.g. a record with only country_id
        // set returns "".
        if (raw.all { it.isBlank() }) return ""
        return parts.joinToString(", ")
    }

    fun readText(key: String, record: JSONObject?): String =
        record?.opt(key).let { v ->
            when {
                // A false value is treated the same as null or a missing key, so it never shows up
                // as the text "false".
                v == null || v == JSONObject.NULL || v == false -> ""
                else -> v.toString().trim()
            }
        }

    /** Coordinate readback. Missing or 0.0 means “no coordinate”. */
    fun readCoordinate(key: String, record: JSONObject?): Double? {
        val d = (record?.opt(key) as? Number)?.toDouble() ?: return null
        // Only numeric values count, and a value of exactly 0.0 is also reported as no coordinate.
        return if (d == 0.0) null else d
    }

    /**
     * formatAddress reads each of these fields, and both reads filter this list against the fields
     * the model actually has.
     */
    val addressFields = listOf("street", "street2", "city", "zip", "state_id", "country_id")
}
