package app.domain2

// One lexical token: its kind, its text and, for numbers, its value.
internal class Token(val kind: TokenType, val text: String, val value: Number?)
