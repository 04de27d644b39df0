package com.synoria.capture.assist

import app.address.LeadExtractor
import app.address.PhoneExtractor
import app.assist.state.ChatHeaderParser
import app.assist.state.TextMark
import app.assist.state.TextSpan
import java.util.Locale

/**
 * Turns the assist tree of one screen into a [ParsedScreen]: the visible text in reading order
 * (top to bottom, then left to right), the e-mails, phones and links in it, and what is known of
 * the chat when the screen is a WhatsApp chat. [ownPackage] marks our own screens.
 */
class AssistParser(private val ownPackage: String) {

    /** One visible text node, in screen pixels. */
    class Item(
        val text: String,
        val id: String,
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val editable: Boolean,
        val password: Boolean,
        val links: List<String>,
    )

    /** [latestOnly] keeps only the newest part of a long chat (its last [LATEST_LINES] lines). */
    fun parse(doc: AssistDoc, latestOnly: Boolean = true): ParsedScreen {
        val pkg = doc.activityPackage.orEmpty()
        val items = ArrayList<Item>()
        var width = 0
        var height = 0
        for (w in doc.windows) {
            width = maxOf(width, w.width)
            height = maxOf(height, w.height)
            w.root?.let { collect(it, w.left, w.top, items) }
        }
        val sorted = items.sortedWith(compareBy(::topSortKey, ::leftSortKey))
        val passwordSeen = sorted.any { it.password }
        val chat = pkg in ChatHeaderParser.whatsappPackages
        val truncated = latestOnly && chat && sorted.size > LATEST_LINES
        val kept = if (truncated) sorted.takeLast(LATEST_LINES) else sorted
        // Password fields never reach the text.
        val visible = kept.filter { !it.password }

        val lines = ArrayList<TextSpan>()
        val marks = ArrayList<TextMark>()
        val text = StringBuilder()
        visible.forEachIndexed { i, item ->
            if (text.isNotEmpty()) text.append('\n')
            val start = text.length
            text.append(itemText(item))
            val flags = (if (item.editable) FLAG_EDITABLE else 0)
            lines += TextSpan(itemText(item), start, text.length, i, 1, item.id, flags)
            item.links.forEach { marks += TextMark(start, text.length, it) }
        }
        val all = text.toString()
        val urls = (visible.flatMap { it.links } + listOfNotNull(doc.webUri)).distinct()

        // The chat header: the contact's name, or the number of an unsaved contact.
        val header = if (chat) sorted.firstOrNull { item ->
            item.top < height * 0.16f && item.text.length in 2..70 && !ChatHeaderParser.uiLabelPattern.matches(item.text)
        } else null
        val headerText = header?.text.orEmpty()
        val headerIsPhone = ChatHeaderParser.phonePattern.matches(headerText)
        val subtitle = if (header == null) "" else sorted.firstOrNull { it.top > header.top && it.top < height * 0.16f }
            ?.let { ChatHeaderParser.cleanSubtitle(it.text, it.top, height) }.orEmpty()

        return ParsedScreen(
            text = all,
            emails = LeadExtractor.findEmails(all),
            phones = PhoneExtractor.extractPhones(all),
            names = if (chat && !headerIsPhone && headerText.isNotEmpty()) listOf(headerText) else emptyList(),
            urls = urls,
            chatName = if (headerIsPhone) "" else headerText,
            chatStatus = subtitle,
            chatPhone = if (headerIsPhone) headerText else "",
            oneToOneChat = chat && header != null,
            subject = doc.title.orEmpty(),
            packageName = pkg,
            webUri = doc.webUri.orEmpty(),
            chat = chat,
            ownApp = pkg == ownPackage,
            itemCount = items.size,
            truncated = truncated,
            passwordFieldSeen = passwordSeen,
            linkOnlyPhones = urls.flatMap { PhoneExtractor.extractPhones(it) }.filter { digitsKeyOf(this, it) !in digitsKeyOf(this, all) },
            lines = lines,
            marks = marks,
            windowWidth = width,
            windowHeight = height,
            content = doc.content,
        )
    }

    /** Adds the visible text nodes under [node]; [dx], [dy] place the node on the screen. */
    private fun collect(node: AssistNode, dx: Int, dy: Int, out: MutableList<Item>) {
        if (!node.visible || node.alpha <= 0f || node.assistBlocked) return
        val left = dx + node.left - node.scrollX
        val top = dy + node.top - node.scrollY
        val raw = node.text ?: node.description
        if (!raw.isNullOrBlank()) {
            out += Item(
                raw.trim(), node.idEntry.orEmpty(), left, top, left + node.width, top + node.height,
                node.editable, node.password, node.links,
            )
        }
        for (child in node.children) collect(child, left, top, out)
    }

    companion object {
        /** A chat's newest part: this many lines. */
        const val LATEST_LINES = 60
        const val FLAG_EDITABLE = 1

        @JvmStatic fun topSortKey(item: Item): Int = item.top

        @JvmStatic fun topSortKeyAlt(item: Item): Int = item.bottom

        @JvmStatic fun leftSortKey(item: Item): Int = item.left

        @JvmStatic fun leftSortKeyAlt(item: Item): Int = item.right

        @JvmStatic fun itemText(item: Item): String = item.text

        @JvmStatic fun toLowerKey(s: String): String = s.lowercase()

        @JvmStatic fun toLowerRoot(s: String): String = s.lowercase(Locale.ROOT)

        /** The text a regex match found. */
        @JvmStatic fun matchText(match: MatchResult): String = match.value

        /** The text a regex match found, without the punctuation it ends in ("Acme Ltd." gives "Acme Ltd"). */
        @JvmStatic fun trimTrailingPunctuation(match: MatchResult): String =
            match.value.trimEnd { it == '.' || it == ',' || it == ';' || it == ':' || it == '!' || it == '?' }

        /** [s] as a path key: lower case, without the slashes around it. */
        @JvmStatic fun normalizePathKey(s: String): String = s.trim().trim('/').lowercase(Locale.ROOT)

        /** The digits of [s]: the key phone numbers are compared by. */
        @JvmStatic fun digitsKeyOf(parser: AssistParser, s: String): String = s.filter(Char::isDigit)
    }
}
