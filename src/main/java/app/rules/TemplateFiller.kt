package app.rules

// ---------------- Placeholder engine ----------------

object TemplateFiller {

    /**
     * Resolves the [...] sections and the {name|company|product|me} placeholders
     * (case-insensitive) of [template] from [ctx], then tidies spaces, punctuation and
     * blank lines.
     */
    fun fillTemplate(template: String, ctx: TemplateContext): String {
        // Normalize the contact name for the {name} token: keep only the first name unless the
        // name carries a company word.
        val nameSource = ctx.name.trim().replace("\\s+".toRegex(), " ")
        // An empty name counts as a firm, which skips the split. A company word keeps the whole
        // name. A plain "Sam Lee" becomes "Sam".
        val firmName = nameSource.isEmpty() || Regex(
            "(?i)\\b(pvt|ltd|llp|inc|corp|traders|enterprises|industries|solar|solutions" +
                "|agency|co\\.?|company|group|sons|and|&)\\b").containsMatchIn(nameSource)
        val firstName = if (firmName) nameSource else nameSource.split(' ').first()
        val t = mapOf(
            "name" to firstName,
            "company" to ctx.company.trim(),
            "product" to ctx.product.orEmpty().trim(),
            "me" to ctx.me.trim())
        var out = BRACKET_TOKEN.replace(template) { m ->
            val section = m.groupValues[1]
            // A section is kept, without its brackets, only if every placeholder in it has a
            // non-empty value. A section with no placeholders is always kept. "[ at {company}]"
            // vanishes when company is blank.
            if (PLACEHOLDER.findAll(section).all { t[it.groupValues[1].lowercase()].orEmpty().isNotEmpty() }) section else ""
        }
        out = PLACEHOLDER.replace(out) { m -> t[m.groupValues[1].lowercase()].orEmpty() }
        out = out.replace(Regex("[ \\t]+"), " ")
            .replace(Regex(" +([,.!?:;।])"), "$1")          // no space before punctuation
            .replace(Regex("([,;:]) *([.!?])"), "$2")  // "…, ." → "…."
            .replace(Regex("\\(\\s*\\)"), "")               // husks left by blank placeholders
        out = out.lines().joinToString("\n") { line -> line.trim() }
            .replace(Regex("\n{3,}"), "\n\n")
        return out.trim()
    }

    private val BRACKET_TOKEN = Regex("\\[([^\\[\\]]*)]")
    val PLACEHOLDER = Regex("\\{(name|company|product|me)\\}", RegexOption.IGNORE_CASE)
}
