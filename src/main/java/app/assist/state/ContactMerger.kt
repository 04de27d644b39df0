/*
 * Combines two ScreenFacts snapshots of one contact into one, and the first argument of merge
 * wins. Its non-blank text fields and address parts are kept, and the second snapshot only fills
 * gaps. List fields are joined first-then-second and deduplicated by a normalized key, so the
 * first occurrence survives. isContactInfo and isSparse each test a single snapshot, and one regex
 * is exposed under two names.
 */
package app.assist.state

import app.address.Address

internal object ContactMerger {
    /** Matches "Label: value" lines of a contact card. */
    val PROFILE_LINE_PATTERN = Regex(
        "^(?:Name|Phone|Mobile|Email|Company|Designation|Website|Address|GST):\\s*(.+)$",
    )

    /**
     * Unverified chats never count here, whatever their kind.
     */
    fun isContactInfo(t: ScreenFacts): Boolean =
        !t.chatUnverified && (t.kind == ContactKind.WA_CONTACT_INFO || t.kind == ContactKind.WA_BUSINESS_PROFILE)

    fun merge(t: ScreenFacts, b: ScreenFacts, fromProfile: Boolean): ScreenFacts {
        val p = t.phones
        // In a profile merge where [t] already holds a SUBJECT number, [b]'s numbers with type
        // priority below 1 are left out. After sorting, lower priority values come first. So of
        // '+91 98765 43210' and '098765 43210', which share the last ten digits 9876543210, the
        // one with the smaller priority (or else the smaller string) is kept.
        val fresh = if (fromProfile && p.any { it.type == NumberType.SUBJECT })
            b.phones.filter { it.type.priority >= 1 } else b.phones
        // Merge both number lists, sort them, and keep one number per last ten digits.
        val merged = (p + fresh)
            .sortedWith(compareBy({ it.type.priority }, { it.number }))
            .distinctBy { TextNormalizer.digitsOnly(it.number).takeLast(10) }

        // Each part falls back to [b]'s only when [t]'s is null or blank, so one address can mix
        // parts from both sides.
        val sa = t.address; val sb = b.address
        val address = Address(
            if (sa.street.isNullOrBlank()) sb.street else sa.street,
            if (sa.city.isNullOrBlank()) sb.city else sa.city,
            if (sa.state.isNullOrBlank()) sb.state else sa.state,
            if (sa.zip.isNullOrBlank()) sb.zip else sa.zip,
            if (sa.country.isNullOrBlank()) sb.country else sa.country,
        )

        val att = (t.attachments + b.attachments).distinctBy { it.dedupeKey }

        // Any number with priority 3 or less clears the notes and forces needsProfileScreen to
        // false. Otherwise that flag is true only when neither side has an email and at least one
        // side set it.
        val numbersSectionOnly =
            merged.any { it.type.priority <= 3 }

        // chatUnverified stays true only in a non-profile merge where both sides are unverified.
        // nameIsNumber likewise needs both sides.
        return t.copy(
            // Outside a profile merge, a profile-type kind from [b] replaces the kind of [t].
            kind = if (fromProfile || b.kind !in setOf(ContactKind.WA_CONTACT_INFO, ContactKind.WA_BUSINESS_PROFILE, ContactKind.SOCIAL_PROFILE)) t.kind else b.kind,
            chatUnverified = !fromProfile && t.chatUnverified && b.chatUnverified,
            name = t.name.ifBlank { b.name },
            nameIsNumber = t.nameIsNumber && b.nameIsNumber,
            phones = merged,
            emails = (t.emails + b.emails).distinctBy { it.lowercase() },
            websites = (t.websites + b.websites).distinctBy {
                it.lowercase().removePrefix("https://").removePrefix("http://").removePrefix("www.").trimEnd('/')
            },
            handles = (t.handles + b.handles).distinctBy { it.platform + ":" + it.name.lowercase() },
            ownSeen = (t.ownSeen + b.ownSeen).distinct(),
            saidByMe = (t.saidByMe + b.saidByMe).distinct(),
            company = t.company.ifBlank { b.company }, jobTitle = t.jobTitle.ifBlank { b.jobTitle },
            category = t.category.ifBlank { b.category },
            gstin = t.gstin.ifBlank { b.gstin },
            about = t.about.ifBlank { b.about },
            sourceUrl = t.sourceUrl.ifBlank { b.sourceUrl },
            sourceHandle = t.sourceHandle.ifBlank { b.sourceHandle },
            urls = (t.urls + b.urls).distinct().take(20),
            attachments = att,
            notes = if (numbersSectionOnly) emptyList() else (t.notes + b.notes).distinct(),
            needsProfileScreen = if (numbersSectionOnly) {false} else {
                (t.emails + b.emails).isEmpty() && (t.needsProfileScreen || b.needsProfileScreen)
            },
        )
    }

    /** [PROFILE_LINE_PATTERN] under the name RecordEditDispatcher reads: group 1 is the line's value. */
    val LINE_PATTERN: Regex get() = PROFILE_LINE_PATTERN

    /** Facts with no phone, email or company to go on: merged into the richer side. */
    fun isSparse(t: ScreenFacts): Boolean = t.phones.isEmpty() && t.emails.isEmpty() && t.company.isBlank()
}
