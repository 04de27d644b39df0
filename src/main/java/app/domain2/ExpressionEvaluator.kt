/*
 * Evaluates Python-style expression strings against a row of named values, giving Python-style
 * results such as truthiness, short-circuit operands and None as null. Each public entry point
 * trims the source and calls parseAndEvaluate, which tokenizes it, builds an Expr tree with Parser
 * and stores the tree in a shared cache keyed by source text, then walks it with evaluate. Errors
 * raised while parsing or evaluating are caught by each public entry point, which then returns
 * false, an empty map or null instead. Size caps on source length, token count, string length and
 * list length bound the work per expression.
 */
package app.domain2

import app.rules.KeywordCache

/*
 * Evaluator for a small Python-like expression subset: literals, names,
 * attribute access, dict indexing, dict `.get(key[, default])` calls,
 * not / and / or, chained comparisons (==, !=, <, <=, >, >=, in, not in, is),
 * binary + and -, unary -, conditional `X if C else Y`, and list/dict literals.
 */
internal object ExpressionEvaluator {
    private const val MAX_CACHE = 64
    private const val MAX_SRC_LEN = 20_000
    /**
     * Token limit, checked before each new token is read, so a source producing more than this
     * many tokens is rejected.
     */
    private const val MAX_TOK = 4_000
    private const val MAX_RESULT_ELEMS = 20_000
    private const val MAX_RESULT_STR = 100_000
    /**
     * Words in this set become KW tokens instead of NAME tokens, so they can never be looked up in
     * the row.
     */
    private val KEYWORDS = setOf(
        "and", "or", "not", "in", "is", "if", "else", "True", "False", "None",
    )

    // Parsed expressions by source text.
    private val CACHE = KeywordCache(MAX_CACHE, 0.75f, true, 3)

    /**
     * Returns the truthiness of the expression's value; any parse or evaluation error, including
     * deep recursion, gives false.
     */
    fun evalBoolean(expr: String?, row: HashMap<String, Any?>): Boolean {
        if (expr == null) {
            return false
        }
        val trimmed = expr.trim()
        if (trimmed.isEmpty()) {
            return false
        }
        // Common constant conditions are answered without tokenizing or touching the cache.
        if (trimmed == "1" || trimmed == "True" || trimmed == "true") {
            return true
        }
        if (trimmed == "0" || trimmed == "False" || trimmed == "false") {
            return false
        }
        return try {
            isTruthy(parseAndEvaluate(trimmed, row))
        } catch (_: ParseException) {
            false
        } catch (_: StackOverflowError) {
            false
        } catch (_: RuntimeException) {
            false
        }
    }

    /** Parse a "{'k': v, ...}" literal string into a map, or empty on failure. */
    fun evalDict(expr: String?): Map<String, Any?> {
        if (expr == null || expr.isBlank()) return emptyMap()
        return try {
            // An empty row is used, so any bare name resolves to null; the result is returned only
            // if it is a Map.
            val v = parseAndEvaluate(expr.trim(), emptyMap())
            @Suppress("UNCHECKED_CAST")
            (v as? Map<String, Any?>) ?: emptyMap()
        } catch (_: ParseException) {
            emptyMap()
        } catch (_: StackOverflowError) {
            emptyMap()
        } catch (_: RuntimeException) {
            emptyMap()
        }
    }

    fun evalList(expr: String, row: HashMap<String, Any?>): List<Any?>? {
        // Blank input gives an empty list, while a non-list result or an error gives null, so
        // callers can tell the two apart.
        if (expr.isBlank()) return emptyList()
        return try {
            val v = parseAndEvaluate(expr.trim(), row)
            @Suppress("UNCHECKED_CAST")
            v as? List<Any?>
        } catch (_: ParseException) {
            null
        } catch (_: StackOverflowError) {
            null
        } catch (_: RuntimeException) {
            null
        }
    }

    /**
     * Python truthiness: None, false, zero (Long or Double), and empty strings, collections and
     * maps are false; anything else is true.
     */
    private fun isTruthy(v: Any?): Boolean = when (v) {
        null -> false
        is Boolean -> v
        is Number -> v.toDouble() != 0.0
        is String -> v.isNotEmpty()
        is Collection<*> -> v.isNotEmpty()
        is Map<*, *> -> v.isNotEmpty()
        else -> true
    }

    /**
     * Booleans count as 1 and 0, so True == 1 and True + 1 gives 2; strings are never converted.
     */
    private fun toNumber(v: Any?): Number? = when (v) {
        is Number -> v
        is Boolean -> if (v) 1L else 0L
        else -> null
    }

    /**
     * Null equals only null. Two Longs compare exactly and other numeric pairs compare as doubles,
     * so 1 == 1.0 is true, while "1" == 1 is false.
     */
    private fun valuesEqual(a: Any?, b: Any?): Boolean {
        if (a == null || b == null) return a == null && b == null
        val na = toNumber(a)
        val nb = toNumber(b)
        if (na != null && nb != null) {
            return if (na is Long && nb is Long) na == nb else na.toDouble() == nb.toDouble()
        }
        if (a is String && b is String) return a == b
        if (a is List<*> && b is List<*>) {
            return a.size == b.size && a.indices.all { valuesEqual(a[it], b[it]) }
        }
        if (a is Map<*, *> && b is Map<*, *>) {
            // Maps are equal when they have the same size and every key of the first is present in
            // the second with an equal value.
            return a.size == b.size && a.all { (k, va) -> b.containsKey(k) && valuesEqual(va, b[k]) }
        }
        return false
    }

    /**
     * Returns negative, zero or positive like compareTo; pairs that cannot be ordered, such as a
     * string against a number, throw.
     */
    private fun compareValues(a: Any?, b: Any?): Int {
        // None counts as 0 only when compared against a number
        val rawA = toNumber(a)
        val rawB = toNumber(b)
        // Trace for None < 5: rawA is null and rawB is 5, so na becomes 0 and the result is -1.
        // For None < None neither side becomes 0, so the call falls through and throws.
        val na = rawA ?: if (a == null && rawB != null) 0L else null
        val nb = rawB ?: if (b == null && na != null) 0L else null
        if (na != null && nb != null) {
            return if (na is Long && nb is Long) {
                java.lang.Long.compare(na, nb)
            } else {
                na.toDouble().compareTo(nb.toDouble())
            }
        }
        // Strings compare by UTF-16 code unit order, so "Z" < "a".
        if (a is String && b is String) return a.compareTo(b)
        // Lists compare element by element, and a shorter list that is a prefix comes first, so
        // [1, 2] < [1, 2, 3].
        if (a is List<*> && b is List<*>) {
            for (i in 0 until minOf(a.size, b.size)) {
                val c = compareValues(a[i], b[i])
                if (c != 0) return c
            }
            return a.size.compareTo(b.size)
        }
        throw ParseException("cannot order these values")
    }

    /**
     * A list uses valuesEqual membership, a string tests for a substring, and a map tests its
     * keys. For strings and maps, a non-string value is simply false.
     */
    private fun isIn(container: Any?, value: Any?): Boolean = when (container) {
        is List<*> -> container.any { valuesEqual(it, value) }
        is String -> value is String && container.contains(value, ignoreCase = false)
        is Map<*, *> -> value is String && container.containsKey(value)
        else -> throw ParseException("argument of 'in' is not iterable")
    }

    private fun parseAndEvaluate(src: String, row: Map<String, Any?>): Any? {
        if (src.length > MAX_SRC_LEN) throw ParseException("expression too long")
        // The cache is shared across threads, so both the lookup and the store lock on it. Two
        // threads may still parse the same source at once; the later store replaces the earlier
        // one.
        var ast = synchronized(CACHE) { CACHE[src] as Expr? }
        if (ast == null) {
            // ---------- tokenizer ----------
            val toks = ArrayList<Token>()
            val length = src.length
            var i = 0
            while (i < length) {
                if (toks.size > MAX_TOK) throw ParseException("expression too long")
                val c = src[i]
                if (c == '\t' || c == '\n' || c == '\r' || c == ' ') {
                    i++
                    continue
                }
                // A leading dot followed by a digit starts a number, so ".5" is 0.5, while a dot
                // anywhere else becomes the attribute operator.
                if (c in '0'..'9' || (c == '.' && i + 1 < length && src[i + 1] in '0'..'9')) {
                    var j = i
                    while (j < length && (src[j] in '0'..'9' || src[j] == '.' || src[j] == '_')) j++
                    val text = src.substring(i, j).replace("_", "")
                    val number: Number = if (text.contains('.')) {
                        text.toDoubleOrNull() ?: throw ParseException("bad number")
                    } else {
                        // A digit string too large for Long falls back to Double, so
                        // "99999999999999999999" becomes 1.0E20; "1.2.3" parses as neither and is
                        // rejected.
                        text.toLongOrNull() ?: text.toDoubleOrNull() ?: throw ParseException("bad number")
                    }
                    // Infinity can come from an extremely long digit string, and such numbers are
                    // rejected here.
                    if (number is Double && (number.isNaN() || number.isInfinite())) {
                        throw ParseException("bad number")
                    }
                    toks.add(Token(TokenType.NUM, text, number))
                    i = j
                    continue
                }
                if (c == '"' || c == '\'') {
                    i++
                    val sb = StringBuilder()
                    while (i < length && src[i] != c) {
                        // Only n, r and t are translated. Any other escaped character is taken
                        // literally, so \' gives a quote and \\ a backslash. A backslash as the
                        // final character is kept as-is, and the string then fails as
                        // unterminated.
                        if (src[i] == '\\' && i + 1 < length) {
                            val escaped = when (val e = src[i + 1]) {
                                'n' -> '\n'
                                'r' -> '\r'
                                't' -> '\t'
                                else -> e
                            }
                            sb.append(escaped)
                            i += 2
                        } else {
                            sb.append(src[i])
                            i++
                        }
                        if (sb.length > MAX_RESULT_STR) throw ParseException("string too long")
                    }
                    if (i >= length) throw ParseException("unterminated string")
                    toks.add(Token(TokenType.STR, sb.toString(), null))
                    // skip the closing quote
                    i++
                    continue
                }
                if (c == '_' || c in 'a'..'z' || c in 'A'..'Z') {
                    var j = i
                    while (j < length &&
                        (src[j] == '_' || src[j] in 'a'..'z' || src[j] in 'A'..'Z' || src[j] in '0'..'9')
                    ) {
                        j++
                    }
                    val word = src.substring(i, j)
                    // Identifiers are ASCII letters, digits and underscores, with no leading
                    // digit.
                    toks.add(Token(if (word in KEYWORDS) TokenType.KW else TokenType.NAME, word, null))
                    i = j
                    continue
                }
                if (i + 1 < length) {
                    val two = src.substring(i, i + 2)
                    if (two == "!=" || two == "==" || two == ">=" || two == "<=" || two == "<>") {
                        // "<>" is normalized to "!=", so the parser and evaluator only ever see
                        // "!=".
                        toks.add(Token(TokenType.OP, if (two == "<>") "!=" else two, null))
                        i += 2
                        continue
                    }
                }
                if (c == '.') {
                    toks.add(Token(TokenType.OP, ".", null))
                } else {
                    // A lone "=" or "!" falls through to here and is rejected.
                    if (c !in "<>+-()[]{},:") throw ParseException("unsupported character")
                    toks.add(Token(TokenType.OP, c.toString(), null))
                }
                i++
            }
            // The END sentinel lets the parser peek past the last real token without a bounds
            // check.
            toks.add(Token(TokenType.END, "", null))
            val p = Parser(toks)
            val parsed = p.parseConditional()
            // A valid prefix followed by more tokens, such as "a b", is rejected instead of
            // silently ignoring the rest.
            if (p.peek().kind != TokenType.END) throw ParseException("unexpected trailing text")
            // Only fully parsed trees are cached, so a source that fails to parse is tokenized
            // again on every call.
            synchronized(CACHE) { CACHE[src] = parsed }
            ast = parsed
        }
        return evaluate(ast, row)
    }

    // ---------- evaluation ----------

    private fun evaluate(ast: Expr, row: Map<String, Any?>): Any? {
        // A name missing from the row evaluates to null instead of failing.
        return when (ast) {
            is ConstExpr -> ast.value
            is NamedFormError -> row[ast.name]
            is ListExpr -> ast.items.map { evaluate(it, row) }
            is DictExpr -> {
                // Keys go through toKey, and a repeated key overwrites the earlier value while
                // keeping its first insertion position.
                val m = LinkedHashMap<String, Any?>()
                for ((kE, vE) in ast.items) {
                    val k = toKey(evaluate(kE, row))
                    m[k] = evaluate(vE, row)
                }
                m
            }
            is NotExpr -> !isTruthy(evaluate(ast.operand, row))
            is CausedFormError -> {
                val v = evaluate(ast.cause, row)
                // Unary minus treats None as 0. Long.MIN_VALUE has no Long negation, so it is
                // negated as a double.
                val n = toNumber(v) ?: if (v == null) 0L else throw ParseException("bad operand for unary -")
                if (n is Long) (if (n == Long.MIN_VALUE) -n.toDouble() else -n) else -n.toDouble()
            }
            is BoolOpExpr -> {
                // Python and/or returns the operand that decides the result, not a Boolean. For
                // example, 0 or 'x' gives 'x', and '' and y gives '' without evaluating y.
                var last: Any? = null
                for (i in ast.operands.indices) {
                    last = evaluate(ast.operands[i], row)
                    if (i == ast.operands.size - 1) return last
                    if (ast.isAnd) {
                        if (!isTruthy(last)) return last
                    } else {
                        if (isTruthy(last)) return last
                    }
                }
                last
            }
            is UnionExpr -> {
                val left = evaluate(ast.first, row)
                evalNe(ast.rest, left, row)
            }
            is ChainExpr -> {
                // + and - apply left to right, so 1 - 2 + 3 gives 2.
                var left = evaluate(ast.first, row)
                for ((op, right) in ast.rest) {
                    left = evalArith(left, op, evaluate(right, row))
                }
                left
            }
            is TernaryExpr -> if (isTruthy(evaluate(ast.condExpr, row))) {
                // Only the chosen branch is evaluated.
                evaluate(ast.thenExpr, row)
            } else {
                evaluate(ast.elseExpr, row)
            }
            is IndexExpr -> {
                // Only maps can be indexed, and a missing key gives null.
                val base = evaluate(ast.base, row) as? Map<*, *>
                    ?: throw ParseException("only dictionaries can be indexed")
                val key = toKey(evaluate(ast.index, row))
                base[key]
            }
            is FieldAccessExpr -> {
                val base = evaluate(ast.base, row)
                // Attribute access reads a map entry by field name, with a missing field giving
                // null.
                if (base is Map<*, *>) base[ast.fieldName] else throw ParseException("no such attribute")
            }
            is CallExpr -> doCall(ast, row)
        }
    }

    /**
     * Chained comparisons work as in Python: a < b < c means a < b and b < c, and each middle
     * operand is evaluated once.
     */
    private fun evalNe(pairs: List<Pair<String, Expr>>, left: Any?, row: Map<String, Any?>): Boolean {
        var l = left
        for ((op, r) in pairs) {
            val right = evaluate(r, row)
            // Because valuesEqual already requires null to match null, is behaves like ==, so 1 is
            // 1.0 is true. Any operator not listed is treated as the negation of is.
            val ok = when (op) {
                "==" -> valuesEqual(l, right)
                "!=" -> !valuesEqual(l, right)
                ">" -> compareValues(l, right) > 0
                "<" -> compareValues(l, right) < 0
                ">=" -> compareValues(l, right) >= 0
                "<=" -> compareValues(l, right) <= 0
                "in" -> isIn(right, l)
                "not in" -> !isIn(right, l)
                "is" -> valuesEqual(l, right) && ((l == null) == (right == null))
                else -> !(valuesEqual(l, right) && ((l == null) == (right == null)))
            }
            // Stops at the first false link, so the remaining operands are never evaluated.
            if (!ok) return false
            l = right
        }
        return true
    }

    /**
     * Dict keys are stringified, and numbers use toString, so {1: 'a'}[1.0] looks up "1.0" and
     * misses.
     */
    private fun toKey(k: Any?): String = when (k) {
        is String -> k
        null -> "None"
        is Boolean -> if (k) "True" else "False"
        is Number -> k.toString()
        else -> throw ParseException("unhashable dict key")
    }

    private fun doCall(call: CallExpr, row: Map<String, Any?>): Any? {
        // Only dict.get(key[, default]) is supported
        val target = call.target
        val args = call.args
        val recv = evaluate(target.base, row)
        val name = target.fieldName
        return when {
            // Only the one- or two-argument get on a map is handled. The receiver is evaluated
            // before the key.
            name == "get" && args.isNotEmpty() && args.size <= 2 && recv is Map<*, *> -> {
                val key = toKey(evaluate(args[0], row))
                // A key that is present wins even if its value is null. Otherwise the default is
                // evaluated only when needed, and a missing default gives null.
                @Suppress("UNCHECKED_CAST")
                if ((recv as Map<String, Any?>).containsKey(key)) recv[key] else args.getOrNull(1)?.let { evaluate(it, row) }
            }
            else -> throw ParseException("this call is not supported")
        }
    }

    /**
     * Any op other than '+' is treated as subtraction.
     */
    private fun evalArith(left: Any?, op: Char, right: Any?): Any? {
        return when (op) {
            '+' -> {
                if (left is String && right is String) {
                    // Concatenation is refused when the combined result would exceed the cap, so
                    // "a" + 5 or similar mixed types fall through to the numeric path and throw.
                    if (left.length + right.length > MAX_RESULT_STR) throw ParseException("string too long")
                    return left + right
                }
                if (left is List<*> && right is List<*>) {
                    if (left.size + right.size > MAX_RESULT_ELEMS) throw ParseException("list too long")
                    return left + right
                }
                val ln = toNumber(left) ?: if (left == null) 0L else throw ParseException("cannot add")
                val rn = toNumber(right) ?: if (right == null) 0L else throw ParseException("cannot add")
                // None counts as 0. Long overflow falls back to double, so Long.MAX_VALUE + 1
                // gives 9.223372036854776E18.
                if (ln is Long && rn is Long) try { Math.addExact(ln, rn) } catch (e: ArithmeticException) { ln.toDouble() + rn } else ln.toDouble() + rn.toDouble()
            }
            else -> {
                val ln = toNumber(left) ?: if (left == null) 0L else throw ParseException("cannot subtract")
                val rn = toNumber(right) ?: if (right == null) 0L else throw ParseException("cannot subtract")
                if (ln is Long && rn is Long) try { Math.subtractExact(ln, rn) } catch (e: ArithmeticException) { ln.toDouble() - rn.toDouble() } else ln.toDouble() - rn.toDouble()
            }
        }
    }
}
