package app.attachment

/** Where a phone candidate of a chat was found. */
enum class CandidateSource { HEADER, EXPORT_TITLE, EXPORT_SENDER, MESSAGE_TEXT }

/** A phone (or name) candidate of a chat, under the name the chat importer uses. */
typealias CallCandidate = PhoneInfo
