package com.synoria.capture.assist

import app.address.LineJoiner
import app.assist.state.ContactKind
import app.assist.state.ScreenFacts
import app.assist.state.TextNormalizer
import app.calls.AssistUtils
import app.util.ListUtils

// ── Screen text → extraction input ───────────────────────────────────────────

internal fun LineJoiner.fromAssist(
    p: ParsedScreen, appLabel: String = ""
): AssistExtractionInput {
    val facts = p.facts
    // When facts exist, only the facts path is used and the plain scrape handling below is
    // skipped.
    if (facts != null) return fromFacts(p, facts, appLabel)
    val rawText = p.text
    // Numbers already present in the scrape are not appended again.
    val scrapeDigits = rawText.filter(Char::isDigit)
    // Numbers with fewer than 7 digits never count as present, so they are always appended.
    fun appears(digits: String) = assistHasPhone(scrapeDigits, digits)
    val suffix = ArrayList<String>()
    if (p.oneToOneChat && p.chatName.isNotBlank() && p.chatPhone.isEmpty()
        && !rawText.contains("Name: ${p.chatName}")
    ) suffix += "Name: ${p.chatName}"
    if (p.chatPhone.isNotEmpty() && !appears(p.chatPhone)) suffix += "Phone: ${p.chatPhone}"
    val linkExtras = ArrayList<String>()
    for (n in p.linkOnlyPhones) {
        // A link-only phone equal to the chat phone is skipped so it is not listed twice.
        if (!appears(n) && n != p.chatPhone) linkExtras += "Phone: $n"
    }
    for (e in p.linkOnlyEmails) if (!rawText.contains(e, ignoreCase = true)) linkExtras += "Email: $e"

    // Order is facts first, then the scrape lines, then link-only extras; empty lines are dropped.
    val text = listOf(suffix, rawText.lines(), linkExtras).flatten().filter { it.isNotEmpty() }
        .joinToString("\n")
    // Only a one-to-one chat without a phone passes its chat name as the header.
    val nameHint = if (p.oneToOneChat && p.chatPhone.isEmpty()) p.chatName else ""
    return AssistExtractionInput(
        text, nameHint, appLabel, p.packageName,
        sourceUrl = p.webUri, chat = p.chat
    )
}

/** True when the first 10 digits of [digits] (at least 7 of them) appear in the scrape's digits. */
private fun assistHasPhone(scrapeDigits: String, digits: String): Boolean {
    // For example "+91 98765-43210" gives "9198765432", which must appear as one unbroken run in
    // the scrape digits.
    val d = digits.filter(Char::isDigit).take(10)
    return d.length >= 7 && d in scrapeDigits
}

/** Builds the input from the screen facts, appending only the facts the scrape does not
 *  already show. */
private fun fromFacts(
    p: ParsedScreen, facts: ScreenFacts, appLabel: String
): AssistExtractionInput {
    val rawText = p.text
    val scrapeDigits = TextNormalizer.digitsOnly(rawText)
    val scrapeLower = rawText.lowercase()
    val suffix = ArrayList<String>()
    val name = facts.effectivePrefillName
    val unverified = facts.chatUnverified
    val contactKind = facts.kind

    if (name.isNotBlank() && !rawText.contains("Name: $name")) suffix += "Name: $name"
    // Phones of priority 3 or better; at most the first three are appended.
    val phones = facts.phones.filter { it.type.priority <= 3 }
    // The index counts filtered phones, including ones skipped as present, so a phone already on
    // screen at index 0 leaves no "Phone:" line.
    phones.forEachIndexed { i, e ->
        if (i < 3 && !factsHasPhone(scrapeDigits, e.number)) {
            AssistUtils.addConcatenated(if (i == 0) "Phone: " else "Mobile: ", e.number, suffix)
        }
    }
    // For these kinds with several phones, make sure one "Phone:" line is present
    // (after the name line, if there is one).
    if (contactKind in setOf(
            ContactKind.WA_CHAT_NUMBER, ContactKind.WA_CHAT_SAVED, ContactKind.WA_CONTACT_INFO,
            ContactKind.WA_BUSINESS_PROFILE, ContactKind.SOCIAL_PROFILE
        ) && phones.size >= 2
        && suffix.none { it.startsWith("Phone:") }
    ) {
        // Any name line was added first, so inserting at 1 keeps it on top.
        val at = if (suffix.any { it.startsWith("Name:") }) 1 else 0
        suffix.add(at, "Phone: ${phones.last().number}")
    }
    // Emails that are link-only on screen are added further below, not here.
    val emails = facts.effectivePrefillEmails.filterNot { e ->
        p.linkOnlyEmails?.any { it.equals(e, ignoreCase = true) } == true
    }
    // Only the first two remaining emails are considered.
    for (e in emails.take(2)) if (!factsHas(scrapeLower, e)) suffix += "Email: $e"

    val company = facts.company
    if (company.isNotBlank() && !rawText.contains("Company: $company")) suffix += "Company: $company"
    val jobTitle = facts.effectivePrefillTitle
    if (jobTitle.isNotBlank() && !factsHas(scrapeLower, jobTitle)) suffix += "Designation: $jobTitle"
    for (site in facts.websites.take(1)) {
        val bare = site.removePrefix("https://").removePrefix("http://").removePrefix("www.")
        if (!factsHas(scrapeLower, bare)) suffix += "Website: $site"
    }
    val addr = facts.address
    // Any "Address:" already in the scrape suppresses the facts address.
    if (!addr.isLocationEmpty() && !rawText.contains("Address:")) {
        suffix += "Address: " + listOf(addr.street, addr.city, addr.state, addr.zip)
            .filter { it.isNotBlank() }.joinToString(", ")
    }
    val gst = facts.gstin
    if (gst.isNotBlank() && !factsHas(scrapeLower, gst)) suffix += "GST: $gst"
    val category = facts.category
    if (category.isNotBlank() && !factsHas(scrapeLower, category)) suffix += "Category: $category"
    val about = facts.about
    if (about.isNotBlank() && !factsHas(scrapeLower, about)) suffix += "About: $about"

    // This drops every facts line built above, but the scrape and link-only emails are still kept.
    if (unverified) suffix.clear()  // chat content is not the confirmed contact
    val linkExtras = ArrayList<String>()
    for (e in p.linkOnlyEmails) if (!factsHas(scrapeLower, e)) linkExtras += "Email: $e"

    return AssistExtractionInput(
        text = listOf(suffix, rawText.lines(), linkExtras).flatten()
            .filter(String::isNotEmpty).joinToString("\n"),
        header = if (unverified || !p.oneToOneChat || contactKind == ContactKind.WA_GROUP_CHAT
            || p.chatPhone.isNotEmpty() || facts.suppressChatName
        ) "" else p.chatName,
        appLabel = appLabel, packageName = p.packageName,
        sourceUrl = if (facts.app.isKnownApp()) p.webUri.ifEmpty { facts.sourceUrl } else "",
        chat = p.chat
    )
}

/** True when a non-blank fact already appears (case-insensitively) in the scrape. */
private fun factsHas(scrapeLower: String, fact: String): Boolean =
    fact.isNotBlank() && fact.lowercase() in scrapeLower

/** True when the first 10 digits of a phone fact (at least 7 of them) appear in the scrape's digits. */
private fun factsHasPhone(scrapeDigits: String, number: String): Boolean {
    val head = TextNormalizer.digitsOnly(number).take(10)
    return head.length >= 7 && head in scrapeDigits
}
