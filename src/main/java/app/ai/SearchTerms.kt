package app.ai

/** A typed search split into the phone numbers, e-mail addresses and name words it holds. */
class SearchTerms(val phones: List<String>, val emails: List<String>, val name: String) {
    companion object {
        /** Words with an '@' are e-mails, words with seven digits or more are phones, the rest is the name. */
        fun parse(text: String): SearchTerms {
            val phones = ArrayList<String>()
            val emails = ArrayList<String>()
            val words = ArrayList<String>()
            for (word in text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                when {
                    word.contains('@') -> emails.add(word)
                    word.count { it.isDigit() } >= 7 -> phones.add(word)
                    else -> words.add(word)
                }
            }
            return SearchTerms(phones, emails, words.joinToString(" "))
        }
    }
}
