package app.assist.state

object ChatHeaderParser {

    @Volatile
    var logger: (String) -> Unit = {}

    @Volatile
    var status: String = "not run yet"

    val whatsappPackages = setOf("com.whatsapp", "com.whatsapp.w4b")
    /**
     * Matches 9 to 20 characters: an optional plus, a digit, 7 to 18 digits, spaces, brackets,
     * dots or dashes, then a final digit.
     */
    val phonePattern = Regex("^\\+?\\d[\\d\\s().-]{7,18}\\d$")

    val actionWords = setOf(
        "call", "audio", "video", "pay",
        "share", "search", "message", "catalogue", "catalog"
    )
    val contactInfoPattern = Regex("(?i)^(?:contact info|business info)$")

    val tabNamePattern = Regex(
        "(?i)^(?:chats|updates|calls|communities|status|channels)$"
    )

    val uiLabelPattern = Regex(
        "(?i)^(online|typing.*|last seen.*|" +
                "business account|tap here for .*|click here for .*|" +
                "message|search|call|audio|video|more options|" +
                "back|navigate up)$"
    )

    fun findContactName(lines: List<ChatLine>): ChatLine? {
        for (line in lines) {
            val t = line.text
            // Only texts of 2 to 70 characters can be a contact name.
            if (t.length < 2 || t.length >= 71) continue
            if (uiLabelPattern.matches(t)) continue
            // Skips texts that start with a clock time such as "9:41".
            if (java.util.regex.Pattern.compile("^\\d{1,2}:\\d{2}.*").matcher(t).matches()) continue
            if (t.any { it.isLetterOrDigit() }) {
                return line
            }
        }
        return null
    }

    fun collectTopLines(lines: ChatLine, height: Int): List<ChatLine> {
        val screenTop = 0
        // The header band is the top 16% of the screen; a height of 2000 gives a band ending at
        // 320.
        val topBandBottom = (height * 0.16f).toInt()
        return lines.allNodes()
            .filter { it.text.isNotEmpty() }
            .filter { it.top >= screenTop && it.bottom <= topBandBottom }
            .filter { it.children.isEmpty() }
            .sortedWith(compareBy({ it.top }, { it.left }))
    }

    fun looksLikeMemberList(topLines: List<ChatLine>): Boolean {
        return topLines.any { line ->
            val text = line.text
            java.util.regex.Pattern.compile(
                "(?i)tap here for group info|participants|, .*, "
            ).matcher(text).find() ||
                    (text.count { it == ',' } >= 2 && text.any { it.isLetter() })
        }
    }

    fun isGroupChat(lines: ChatLine, height: Int): Boolean {
        val topLines = lines.allNodes().filter { it.text.isNotEmpty() }
            .filter { it.children.isEmpty() }

        if (topLines.isEmpty()) return false

        // A "Message" label in the bottom fifth with no contact-info label means this is not a
        // group.
        if (topLines.any { it.text == "Message" && it.top > height * 0.80 } &&
            topLines.none { contactInfoPattern.matches(it.text) }
        ) return false

        if (topLines.any {
                contactInfoPattern.matches(it.text) &&
                        it.top < height * 0.16f
            }
        ) return true

        val actionTops = topLines.filter { line ->
            val l = line.text.lowercase()
            actionWords.contains(l) && line.top < height * 0.85f
        }
        // Fewer than three action labels cannot form a button row.
        if (actionTops.size < 3) return false

        // Action labels are bucketed into 60px rows; the fullest row is taken as the button bar
        val famousSlot = actionTops
            .groupBy { it.top / 60 }
            .maxByOrNull { it.value.size }
            ?: return false

        if (famousSlot.value.size < 3) return false

        val slotY = famousSlot.value.minOf { it.top }

        // Counts every action label in the same 60px bucket as the row's highest label; a top of
        // 130 falls in bucket 2.
        val slotCount = actionTops.count { it.top / 60 == slotY / 60 }

        // A phone number below the button row decides the chat is a group.
        val ownPhoneAtHeaderHeight = topLines.any {
            phonePattern.matches(it.text) && it.top > slotY
        }
        if (ownPhoneAtHeaderHeight) return true

        return slotCount >= 4
    }

    fun cleanSubtitle(raw: CharSequence?, height: Int, screenHeight: Int): String {
        val text = raw?.toString()?.trim().orEmpty()
        // Returns an empty string for blank text, text of 71 or more characters, multi-line text,
        // or a node at or below 85% of the screen height.
        if (text.isEmpty() || text.length >= 71) return ""
        if (text.contains('\n')) return ""
        if (height >= screenHeight * 0.85f) return ""
        return text
    }

}
