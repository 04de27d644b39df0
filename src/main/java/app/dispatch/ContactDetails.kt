package app.dispatch

import app.address.Address
import app.assist.state.ContactType
import app.assist.state.PlatformTag

/**
 * The contact details ContactExtractor2.extractFields found in page text: the text with labelled
 * lines rewritten as "Label: value", phones, e-mails, web links, social tags, the labelled values
 * by type, the address and the GSTIN ("" when none).
 */
data class ContactDetails(
    val text: String,
    val phones: List<String>,
    val emails: List<String>,
    val links: List<String>,
    val socials: List<PlatformTag>,
    val typed: Map<ContactType, List<String>>,
    val address: Address,
    val gstin: String,
)
