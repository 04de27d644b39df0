/*
 * Ranks SearchItems against a typed query. parseQuery splits off a leading filter character.
 * rankItems normalizes the rest and scores each item's label, keywords and subtitle with
 * matchScore. It then drops items scoring zero, adds pin, recency and weight boosts, and sorts.
 * matchScore grades one text in fixed tiers.
 */
package app.menu

import outbox.DraftUtils
import java.text.Normalizer
import java.util.Locale

object SearchMatcher {
    val wordSplitter = Regex("")
    val normalizer = Regex("")
    val cleanupPattern = Regex("")

    fun truncate(limit: Int, text: String?): String {
        val cleaned = (text ?: "").replace(cleanupPattern, " ").replace("".toRegex(), " ")
        return if (cleaned.length > limit) cleaned.substring(0, limit - 1) + "" else cleaned
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks before the normalizer
     * pattern runs; Locale.ROOT keeps lowercasing independent of the device language.
     */
    fun normalizeQuery(query: String?): String = Normalizer.normalize(DraftUtils.normalizeDigits(query ?: ""), Normalizer.Form.NFD)
        .replace(normalizer, "")
        .lowercase(Locale.ROOT)
        .replace("".toRegex(), " ")
        .trim()

    /**
     * Leading spaces are dropped first, so '  > new task' yields CREATE and 'new task'; without a
     * prefix character, or with empty input, the mode is ALL and the whole trimmed text is kept.
     */
    fun parseQuery(query: String?): Pair<FilterMode, String> {
        val raw = (query ?: "").trimStart()
        val filters = mapOf('/' to FilterMode.APPS, '?' to FilterMode.RECORDS, '@' to FilterMode.RECORDS, '>' to FilterMode.CREATE)
        val mode = filters[raw.firstOrNull()] ?: FilterMode.ALL
        val searchText = if (mode == FilterMode.ALL) raw else raw.drop(1)
        return mode to searchText.trim()
    }

    fun rankItems(rawQuery: String?, items: ArrayList<SearchItem>, groupOrder: List<String>): List<CountedItem> {
        val query = normalizeQuery(rawQuery)
        val scored = items.mapNotNull { item ->
            val bestScore = if (query.isEmpty()) {
                1
            } else {
                var score = matchScore(query, item.label)
                for (keyword in item.keywords) {
                    val keywordScore = matchScore(query, keyword)
                    // Keyword hits count at 90%: an exact keyword gives 900, below an exact
                    // label's 1000.
                    if (keywordScore > 0) score = maxOf(score, Math.round(keywordScore * 0.9).toInt())
                }
                // Subtitles count only when label and keywords scored nothing, and only at
                // substring tier or better, scaled to 60%.
                if (score == 0 && item.subtitle.isNotEmpty()) {
                    val subtitleScore = matchScore(query, item.subtitle)
                    if (subtitleScore >= 400) score = Math.round(subtitleScore * 0.6).toInt()
                }
                if (score == 0) return@mapNotNull null
                score
            }
            // A lower rank gives a bigger boost. E.g. pinned, rank 5, weight 0 and match 815 total
            // 30 + 20 + 815 = 865; rank 25 or more, or -1, adds nothing.
            val frecencyBoost = if (item.rank >= 0) maxOf(0, 25 - item.rank) else 0
            val total = (if (item.pinned) 30 else 0) + frecencyBoost + item.weight + bestScore
            CountedItem(item, total)
        }
        // Categories absent from groupOrder get Int.MAX_VALUE and sort after listed ones; label
        // breaks any remaining ties.
        val positions = groupOrder.withIndex().associate { (index, label) -> label to index + 3 }
        return scored.sortedWith(
            compareByDescending<CountedItem> { it.count }
                .thenBy { positions[it.item.categoryOrder] ?: Int.MAX_VALUE }
                .thenBy { it.item.label }
        )
    }

    /**
     * Tiers: exact 1000; prefix 800-840; word prefix 600-630; ordered word prefixes 550; substring
     * 400-430; subsequence 100-199; else 0. A 3-character prefix of an 8-character text gives 800
     * + round(120 / 8) = 815.
     */
    fun matchScore(query: String, text: String): Int {
        val rawQuery = normalizeQuery(query)
        val normalizedText = normalizeQuery(text)
        if (rawQuery.isEmpty() || normalizedText.isEmpty()) return 0
        if (normalizedText == rawQuery) return 1000
        if (normalizedText.startsWith(rawQuery)) return 800 + Math.round(rawQuery.length * 40.0 / normalizedText.length).toInt()
        val words = normalizedText.splitWords()
        val queryWords = rawQuery.splitWords()
        if (words.any { it.startsWith(rawQuery) }) return 600 + Math.round(rawQuery.length * 30.0 / normalizedText.length).toInt()
        // Every query word must start a word of the text, in the same order.
        var wordIndex = 0
        // wordIndex steps past each matched word, so two query words never claim the same text
        // word; single-word queries skip this tier.
        val allQueryWordsAreWordBoundaryMatches = queryWords.size > 1 && queryWords.all { queryWord ->
            while (wordIndex < words.size && !words[wordIndex].startsWith(queryWord)) wordIndex++
            (wordIndex < words.size).also { wordIndex++ }
        }
        if (allQueryWordsAreWordBoundaryMatches) return 550
        if (normalizedText.contains(rawQuery)) return 400 + Math.round(rawQuery.length * 30.0 / normalizedText.length).toInt()
        val subsequenceQuery = rawQuery.replace("".toRegex(), "")
        if (subsequenceQuery.length >= 2) {
            var queryIndex = 0
            var firstIndex = -1
            var lastIndex = -1
            normalizedText.forEachIndexed { index, character ->
                if (queryIndex < subsequenceQuery.length && character == subsequenceQuery[queryIndex]) {
                    if (firstIndex < 0) firstIndex = index
                    lastIndex = index
                    queryIndex++
                }
            }
            // Three characters over a 6-character span give round(49.5) = 50, so the score is 150;
            // the bonus caps at 99.
            if (queryIndex >= subsequenceQuery.length) return 100 + minOf(99, Math.round(subsequenceQuery.length * 99.0 / (lastIndex - firstIndex + 1)).toInt())
        }
        return 0
    }

    fun String.splitWords(): ArrayList<String> = wordSplitter.split(this).filterTo(ArrayList()) { it.isNotEmpty() }
}
