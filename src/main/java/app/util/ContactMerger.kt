/*
 * Reconciles the contact fields of an Extraction with optional ScreenFacts and returns a new
 * Extraction built through successive copies. Phones are matched by their last ten digits, so
 * differently formatted numbers collapse together, and block-listed numbers and emails are
 * dropped. When facts exist, they first decide which names, handles and websites survive, then
 * fill any field that is still blank. Finally, the missing list is trimmed to match what was
 * found.
 */
package app.util

import app.address.Address
import app.address.Extraction
import app.assist.state.BlockList
import app.assist.state.ContactKind
import app.assist.state.NumberType
import app.assist.state.ScreenFacts
import app.assist.state.SocialLinkParser
import app.assist.state.TextNormalizer
import app.assist.state.LinkUtils as UrlUtils

object ContactMerger {

    // Numbers are compared by their last ten digits.
    fun truncateKey(number: String): String {
        // Example: if digitsOnly yields "919876543210", takeLast(10) gives "9876543210". Ten or
        // fewer digits are returned whole.
        val digits = TextNormalizer.digitsOnly(number)
        return if (digits.length > 10) digits.takeLast(10) else digits
    }

    fun mergeContactInfo(extraction: Extraction, facts: ScreenFacts?): Extraction {
        // The block list is read once here and reused for every phone check below.
        val blocked = BlockList.blockedNumbers()
        val facePhones = extraction.phones.filterNot { BlockList.isBlockedNumber(it, blocked) }

        var phones = if (facts != null) {
            // Fact phones ranked at or above SUBJECT come before the extraction's phones, so on a
            // key clash distinctBy keeps the fact's formatting.
            val pool = facts.phones.filter { it.type.rank <= NumberType.SUBJECT.rank }
                .map { it.number } + facePhones
            val selfKeys = facts.phones.filter { it.type == NumberType.SAID_BY_ME }
                .map { truncateKey(it.number) }.toSet()
            // The block check is repeated because fact phones were not filtered earlier.
            val dedup = pool.distinctBy(::truncateKey).filterNot { BlockList.isBlockedNumber(it, blocked) }
            val pruned = dedup.filterNot { truncateKey(it) in selfKeys }
            // If dropping the user's own numbers leaves nothing, the deduplicated list is kept so
            // a lone number is not lost.
            pruned.ifEmpty { dedup }
        } else facePhones

        val phoneSheetKinds = setOf(
            ContactKind.WA_CHAT_LIST, ContactKind.WA_GROUP_CHAT, ContactKind.WA_GROUP_INFO,
        )
        // For these chat-list and group screens, every phone is discarded whatever was found.
        if (facts != null && facts.kind in phoneSheetKinds) phones = emptyList()

        var out = extraction.copy(phones = phones)
        // A source URL is guessed only when exactly one distinct normalized social link exists;
        // zero or several leave it blank.
        if (extraction.sourceUrl.isBlank()) {
            val webs = extraction.urls.map { UrlUtils.normalizeUrl(it, false) }
                .filter { it.isNotEmpty() && SocialLinkParser.parseSocialLink(it) != null }.distinct().singleOrNull()
            if (webs != null) out = out.copy(sourceUrl = webs)
        }
        if (facts == null) return out
        val factsCompany = facts.company
        if (facts.kind in phoneSheetKinds) out = out.copy(name = "")
        // On social screens, the facts name replaces the extracted name, even when it is blank.
        if (facts.kind == ContactKind.SOCIAL_PROFILE || facts.kind == ContactKind.SOCIAL_POST) {
            out = out.copy(name = facts.name)
        }
        val readHandles = facts.handles.map { it.name.lowercase() }.toSet()
        // Ignoring case and a leading @, a name equal to a read handle is cleared, e.g. "@Shop"
        // against handle "shop".
        if (out.name.lowercase().removePrefix("@") in readHandles) out = out.copy(name = "")
        if (out.website.isNotBlank() &&
            out.website.lowercase()
                .removePrefix("https://").removePrefix("http://").removePrefix("www.")
                .trimEnd('/') in readHandles
        ) out = out.copy(website = "")

        val subject = facts.kind == ContactKind.SOCIAL_PROFILE || facts.kind == ContactKind.WA_BUSINESS_PROFILE
        if (subject && factsCompany.isNotBlank()) out = out.copy(company = facts.company)

        // Fact emails come first, so their casing wins when two differ only by case.
        val emailPool = (facts.emails + out.emails).distinctBy { it.lowercase() }
            .filterNot(BlockList::isBlockedEmail)
        // Each field keeps its current value and takes the facts value only when blank.
        out = out.copy(
            name = out.name.ifBlank {
                // The fallback name is skipped on phone-sheet screens or when it is just a handle.
                facts.name.takeUnless { facts.kind in phoneSheetKinds || it.lowercase().removePrefix("@") in readHandles }.orEmpty()
            },
            company = out.company.ifBlank { factsCompany },
            jobTitle = out.jobTitle.ifBlank { facts.jobTitle },
            website = out.website.ifBlank { facts.websites.firstOrNull().orEmpty() },
            emails = emailPool,
            gstin = out.gstin.ifBlank { facts.gstin },
            sourceUrl = (facts.sourceUrl.ifBlank { out.sourceUrl }).let {
                // If normalization returns empty, the raw URL is kept.
                val n = UrlUtils.normalizeUrl(it, false); if (n.isNotEmpty()) n else it
            },
            address = Address(
                street = out.address.street.ifBlank { facts.address.street },
                city = out.address.city.ifBlank { facts.address.city },
                state = out.address.state.ifBlank { facts.address.state },
                zip = out.address.zip.ifBlank { facts.address.zip },
                country = out.address.country.ifBlank { facts.address.country },
            ),
        )
        // "phone" and "email" leave the missing list once the merged result has them.
        return out.copy(missing = out.missing.filterNot {
            (it == "phone" && out.phones.isNotEmpty()) || (it == "email" && out.emails.isNotEmpty())
        })
    }
}
