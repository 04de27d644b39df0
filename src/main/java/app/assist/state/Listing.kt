package app.assist.state

/** What [BusinessProfileParser.parse] reads from a contact or business info screen. */
typealias Listing = BusinessProfile
