package app.attachment

import java.time.LocalDateTime

/** One shared conversation message. */
class SharedMessage(
    val createdAt: LocalDateTime?,
    val title: String?,
    val text: String,
    val origin: MessageKind,
)
