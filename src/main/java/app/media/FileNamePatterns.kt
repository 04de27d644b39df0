package app.media

/** Dates written into the names of chat media files. */
object FileNamePatterns {
    /** Shared files, e.g. "WhatsApp Image 2024-03-15 at 10.22.31.jpeg": year, month, day, hour, minute, second. */
    val shareFilePattern = Regex("(\\d{4})-(\\d{2})-(\\d{2}) at (\\d{1,2})\\.(\\d{2})\\.(\\d{2})")

    /** Media files, e.g. "IMG-20240315-WA0001.jpg": year, month, day. */
    val mediaFilePattern = Regex("^[A-Z]{3}-(\\d{4})(\\d{2})(\\d{2})-WA\\d+")
}
