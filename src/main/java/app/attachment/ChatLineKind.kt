package app.attachment

/** What a chat of the chat list is; null on a [ChatLine] when it is none of these. */
enum class ChatLineKind { ENQUIRY }
