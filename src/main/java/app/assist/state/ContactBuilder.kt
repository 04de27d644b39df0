package app.assist.state

import app.address.Address
import app.address.Extraction

object ContactBuilder {
    fun buildContact(screen: Extraction, person: OdooPerson): FillOutcome {
        val matched = ArrayList<String>()
        val conflicts = ArrayList<Suggestion>()
        // The stored value wins whenever it is non-blank, and its field is counted as matched. A
        // differing screen value becomes a suggestion flagged true. A screen-only value is
        // suggested, flagged false, only for a person with an Odoo id above zero.
        fun pickField(field: String, odooValue: String, extractedValue: String, key: String, normalize: (String) -> String = ContactBuilder::key): String {
            val fromOdoo = odooValue.trim()
            val fromCard = extractedValue.trim()
            return when {
                fromOdoo.isNotEmpty() -> {
                    matched.add(field)
                    if (fromCard.isNotEmpty() && normalize(fromOdoo) != normalize(fromCard))
                        conflicts.add(Suggestion(key, field, fromOdoo, fromCard, true))
                    fromOdoo
                }
                fromCard.isNotEmpty() -> {
                    if (person.id > 0)
                        conflicts.add(Suggestion(key, field, "", fromCard, false))
                    fromCard
                }
                else -> ""
            }
        }
        val name = pickField("name", person.contactName, screen.name, "name", { it.lowercase() })
        val company = pickField("company", person.company, screen.company, "company", { it.lowercase() })
        val occupation = pickField("job title", person.jobTitle, screen.jobTitle, "job", { it.lowercase() })
        val website = pickField("website", person.website, screen.website,
            "website", { it.lowercase().trimEnd('/') })
        val email = pickField("e-mail", person.email, screen.emails.firstOrNull().orEmpty(),
            "email", { it.lowercase() })
        val phoneNumbers = person.phoneNumbers
        // Screen numbers whose key equals no stored number's key.
        val extraPhones = screen.phones.filter { candidate ->
            phoneNumbers.none { key(it) == key(candidate) }
        }
        if (phoneNumbers.isNotEmpty()) matched.add(
            if (phoneNumbers.size > 1) "phone and mobile" else "phone"
        )
        if (phoneNumbers.isNotEmpty() && extraPhones.isNotEmpty()) {
            // At most two extra numbers become suggestions.
            extraPhones.take(2).forEach { number ->
                conflicts.add(Suggestion(
                    "phone:${key(number)}",
                    "number", phoneNumbers.joinToString(" / "), number, false))
            }
        } else if (phoneNumbers.isEmpty() && extraPhones.isNotEmpty() && person.id > 0) {
            conflicts.add(Suggestion("phone", "phone", "", extraPhones.first(), false))
        }
        // Stored numbers come first, so they win when a screen number has the same key.
        val phones: List<String> = (phoneNumbers + extraPhones)
            .distinctBy { candidate -> key(candidate) }
        val streetLines = listOf(person.street, person.street2)
            .filter { it.isNotBlank() }.joinToString(", ")
        val street = pickField("street", streetLines, screen.address.street, "street", { it.lowercase() })
        val city = pickField("city", person.city, screen.address.city, "city", { it.lowercase() })
        val pincode = pickField("PIN", person.zip, screen.address.zip, "zip")
        val state = pickField("state", person.state, screen.address.state, "state", { it.lowercase() })
        val country = pickField("country", person.country, screen.address.country, "country", { it.lowercase() })

        // The chosen e-mail leads the list. Duplicates are dropped case-insensitively, keeping the
        // first.
        val emails = (listOf(email).filter { it.isNotBlank() } + screen.emails)
            .distinctBy { it.lowercase() }
        // The screen's tax number is kept unless blank, in which case the stored VAT is used.
        val updated = screen.copy(
            name = name,
            company = company,
            jobTitle = occupation,
            website = website,
            emails = emails,
            phones = phones,
            gstin = screen.gstin.ifBlank { person.vat },
            address = Address(street, city, state, pincode, country),
        )
        // Suggestions with the same key and screen value are collapsed into one.
        return FillOutcome(
            person = person,
            extraction = updated,
            fromOdoo = matched.distinct(),
            suggestions = conflicts.distinctBy { it.key + "|" + it.value },
        )
    }

    // Normalized form used to compare two values of the same field
    fun key(value: String): String {
        val cleaned = TextNormalizer.digitsOnly(value)
        return if (cleaned.length > 10) cleaned.takeLast(10) else cleaned
    }
}
