package app.domain2

/** The kinds of lexical token; every token list ends with END. */
internal enum class TokenType { NUM, STR, NAME, KW, OP, END }
