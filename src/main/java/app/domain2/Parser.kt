/*
 * Turns a token list into an Expr tree by recursive descent, starting at parseConditional and
 * descending one precedence level per method down to parsePrimary and its postfix loop. All
 * methods share the cursor pos, which only moves forward, so one Parser serves one parse. Two
 * shared counters bound the work: depth counts the nesting of conditionals, "not", unary signs and
 * brackets, and nodeCount counts every node built. Either limit, like any syntax error, ends the
 * parse with a ParseException.
 */
package app.domain2

// Recursive-descent parser for the expression grammar.
internal class Parser(private val tokens: ArrayList<Token>) {
  private var pos = 0
  private var depth = 0
  private var nodeCount = 0

  /* grammar precedence, loosest to tightest:
     conditional := or (IF or ELSE conditional)?
     or          := and (OR and)*
     and         := notExpr (AND notExpr)*
     notExpr     := NOT notExpr | comparison
     comparison  := additive ((==|!=|<|>|<=|>=|in|not in|is|is not) additive)*
     additive    := unary ( (+|-) unary )*
     unary       := (-|+) unary | primary
     primary     := (literal | name | () | (conditional) | (conditional, ...) | [list] | {dict})
                    ([index] | .attr | .attr(args))* */
  fun peek(): Token = tokens[pos]

  private fun advance(): Token = tokens[pos++]

  private fun isKeyword(s: String) = peek().kind == TokenType.KW && peek().text == s

  private fun isOperator(s: String) = peek().kind == TokenType.OP && peek().text == s

  // Counts every node built, so one parse fails once it grows too large.
  private fun countNode(e: Expr): Expr {
    // The 4000th node is accepted and the 4001st throws.
    if (++nodeCount > 4000) throw ParseException("expression too large")
    return e
  }

  private fun expect(s: String) {
    if (!isOperator(s)) throw ParseException("expected $s")
    pos++
  }

  /**
   * The "if ... else" tail recurses into parseConditional, so "a if b else c if d else e" gives
   * TernaryExpr(a, b, TernaryExpr(c, d, e)).
   */
  fun parseConditional(): Expr {
    // depth is raised before the try, and the finally lowers it again once the body returns or
    // throws; the 241st nested level fails.
    if (++depth > 240) throw ParseException("expression nested too deeply")
    try {
      var e = parseOr()
      if (isKeyword("if")) {
        advance()
        val cond = parseOr()
        if (!isKeyword("else")) throw ParseException("expected else")
        advance()
        e = countNode(TernaryExpr(e, cond, parseConditional()))
      }
      return e
    } finally {
      depth--
    }
  }

  private fun parseOr(): Expr {
    val first = parseAnd()
    // A lone operand is returned unwrapped, so no node is counted unless an "or" follows.
    if (!isKeyword("or")) return first
    val items = arrayListOf(first)
    while (isKeyword("or")) {
      advance()
      items.add(parseAnd())
    }
    // "a or b or c" becomes one BoolOpExpr holding three items; the false flag marks "or", the
    // true flag in parseAnd marks "and".
    return countNode(BoolOpExpr(items, false))
  }

  private fun parseAnd(): Expr {
    val first = parseNot()
    if (!isKeyword("and")) return first
    val items = arrayListOf(first)
    while (isKeyword("and")) {
      advance()
      items.add(parseNot())
    }
    return countNode(BoolOpExpr(items, true))
  }

  private fun parseNot(): Expr {
    // depth-bounded so a long "not not not …" chain fails cleanly
    if (++depth > 240) throw ParseException("expression nested too deeply")
    try {
      return if (isKeyword("not")) {
        advance()
        // Each "not" recurses and costs a depth level, so "not not x" nests two NotExpr nodes.
        countNode(NotExpr(parseNot()))
      } else parseComparison()
    } finally {
      depth--
    }
  }

  private fun parseComparison(): Expr {
    val first = parseAdditive()
    val operators = ArrayList<Pair<String, Expr>>()
    while (true) {
      val t = peek()
      val op: String
      // Comparisons chain flat: "1 < 2 <= 3" gives UnionExpr(1, [("<", 2), ("<=", 3)]).
      if (t.kind == TokenType.OP && (t.text == "==" || t.text == "!=" || t.text == "<" || t.text == ">" || t.text == "<=" || t.text == ">=")) {
        op = t.text
        advance()
      } else if (isKeyword("in")) {
        op = "in"
        advance()
      } else if (isKeyword("not") && tokens[pos + 1].kind == TokenType.KW && tokens[pos + 1].text == "in") {
        op = "not in"
        pos += 2
      } else if (isKeyword("is")) {
        advance()
        // After "is", an optional "not" picks "is not".
        if (isKeyword("not")) {
          advance()
          op = "is not"
        } else op = "is"
      } else break
      // the right operand is a full additive expression, so "a < b + c" compares a with b + c
      operators.add(op to parseAdditive())
      if (operators.size > 5000) throw ParseException("expression too large")
    }
    return if (operators.isEmpty()) first else countNode(UnionExpr(first, operators))
  }

  private fun parseAdditive(): Expr {
    val first = parseUnary()
    val operators = ArrayList<Pair<Char, Expr>>()
    while (isOperator("+") || isOperator("-")) {
      // The token text is "+" or "-", so its first character names the operator.
      val op = advance().text[0]
      operators.add(op to parseUnary())
      if (operators.size > 5000) throw ParseException("expression too large")
    }
    // "a - b + c" becomes ChainExpr(a, [('-', b), ('+', c)]), kept in source order.
    return if (operators.isEmpty()) first else countNode(ChainExpr(first, operators))
  }

  private fun parseUnary(): Expr {
    // depth-bounded so a long "-----x" chain fails cleanly
    if (++depth > 240) throw ParseException("expression nested too deeply")
    try {
      return if (isOperator("-")) {
        advance()
        // A minus wraps its operand in a new node, while a plus returns the operand unchanged and
        // adds no node.
        countNode(CausedFormError(parseUnary()))
      } else if (isOperator("+")) {
        advance()
        parseUnary()
      } else parsePrimary()
    } finally {
      depth--
    }
  }

  private fun parsePrimary(): Expr {
    val t = advance()
    val expr = run<Expr>  {
      when (t.kind) {
        // Numbers take the token's value, and strings take its text.
        TokenType.NUM -> return@run (countNode(ConstExpr(t.value)))
        TokenType.STR -> return@run (countNode(ConstExpr(t.text)))
        TokenType.KW -> return@run (when (t.text) {
          "True"  -> { countNode(ConstExpr(true)) }
          "False" -> { countNode(ConstExpr(false)) }
          "None"  -> { countNode(ConstExpr(null)) }
          else    -> throw ParseException("unexpected keyword")
        })
        // lowercase spellings of the literals arrive as names
        TokenType.NAME -> return@run (when (t.text) {
          "true" -> countNode(ConstExpr(true))
          "false" -> countNode(ConstExpr(false))
          "null" -> countNode(ConstExpr(null))
          else -> countNode(NamedFormError(t.text))
        })
        // Every opening bracket uses one depth level, so nested brackets count toward the same
        // limit of 240.
        TokenType.OP -> {
          if (++depth > 240) throw ParseException("expression nested too deeply")
          try {
            if (t.text == "(") {
              // "()" gives an empty ListExpr.
              if (isOperator(")")) {
                advance()
                return@run (countNode(ListExpr(emptyList())))
              }
              val first = parseConditional()
              // Without a comma, "(x)" returns x itself with no extra node. With a comma it
              // becomes a ListExpr, so "(x,)" is a one-item list.
              if (!isOperator(",")) {
                expect(")")
                return@run (first)
              }
              val items = arrayListOf(first)
              while (isOperator(",")) {
                advance()
                // A comma directly before ")" ends the list, which allows a trailing comma.
                if (isOperator(")")) break
                items.add(parseConditional())
                if (items.size > 5000) throw ParseException("too many items")
              }
              expect(")")
              return@run (countNode(ListExpr(items)))
            } else if (t.text == "[") {
              val items = ArrayList<Expr>()
              // A "]" right after a comma also ends the loop, so "[1, 2,]" parses as two items.
              while (!isOperator("]")) {
                items.add(parseConditional())
                if (items.size > 5000) throw ParseException("too many items")
                if (!isOperator(",")) break
                advance()
              }
              expect("]")
              return@run (countNode(ListExpr(items)))
            } else if (t.text == "{") {
              val items = ArrayList<Pair<Expr, Expr>>()
              while (!isOperator("}")) {
                val k = parseConditional()
                // Each dict entry needs a ":" between key and value, or expect throws.
                expect(":")
                val v = parseConditional()
                items.add(k to v)
                if (items.size > 5000) throw ParseException("too many items")
                if (!isOperator(",")) break
                advance()
              }
              expect("}")
              return@run (countNode(DictExpr(items)))
            }
            throw ParseException("unexpected token")
          } finally {
            depth--
          }
        }
        TokenType.END -> throw ParseException("unexpected end")
      }
    }
    // postfix: subscripts, attribute access and calls on an attribute chain onto the primary
    var e = expr
    var i = 0
    // The loop runs at most 64 times and exits only on break, so a primary can take at most 63
    // postfix steps; after a 64th, i passes 64 and the check below throws.
    while (++i <= 64) {
      if (isOperator("[")) {
        advance()
        val idx = parseConditional()
        expect("]")
        e = countNode(IndexExpr(e, idx))
      } else if (isOperator(".")) {
        advance()
        val attr = advance()
        if (attr.kind != TokenType.NAME) throw ParseException("bad attribute")
        e = countNode(FieldAccessExpr(e, attr.text))
      } else if (isOperator("(") && e is FieldAccessExpr) {
        advance()
        val args = ArrayList<Expr>()
        while (!isOperator(")")) {
          args.add(parseConditional())
          // The ninth argument throws.
          if (args.size > 8) throw ParseException("too many arguments")
          if (!isOperator(",")) break
          advance()
        }
        expect(")")
        e = countNode(CallExpr(e, args))
      } else break
    }
    if (i > 64) throw ParseException("expression too deep")
    return e
  }

}
