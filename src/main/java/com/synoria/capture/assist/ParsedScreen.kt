package com.synoria.capture.assist

import app.assist.state.ScreenFacts
import app.assist.state.ShareData
import app.assist.state.TextMark
import app.assist.state.TextSpan

/** Parsed view of one captured frame. */
data class ParsedScreen(
    val text: String,
    val emails: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
    val names: List<String> = emptyList(),
    val urls: List<String> = emptyList(),
    val chatName: String = "",
    val chatStatus: String = "",
    val chatPhone: String = "",
    val oneToOneChat: Boolean = false,
    val subject: String = "",
    val packageName: String = "",
    val webUri: String = "",
    val chat: Boolean = false,
    val ownApp: Boolean = false,
    val itemCount: Int = 0,
    val truncated: Boolean = false,
    val passwordFieldSeen: Boolean = false,
    val waScoped: Boolean = false,
    val linkOnlyEmails: List<String> = emptyList(),
    val linkOnlyPhones: List<String> = emptyList(),
    val lines: List<TextSpan> = emptyList(),
    val marks: List<TextMark> = emptyList(),
    val windowWidth: Int = 0,
    val windowHeight: Int = 0,
    val facts: ScreenFacts? = null,
    val content: ShareData = ShareData.EMPTY,
    val composer: Boolean = false,
) {
    /** True when the screen is not our own app and shows at least three letters or digits. */
    val usable: Boolean get() = !ownApp && text.count { it.isLetterOrDigit() } >= 3
}
