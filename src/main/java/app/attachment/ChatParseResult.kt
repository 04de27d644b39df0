package app.attachment

/** What the header of a chat screenshot says: the chat's name, its number, whether it is a group, and the line under the name. */
class ChatParseResult(val name: String, val header: PhoneInfo?, val isGroup: Boolean, val meta: String)
