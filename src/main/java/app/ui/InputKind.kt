package app.ui

/** The keyboard a text field asks for. */
enum class InputKind { TEXT_WORDS, TEXT_SENTENCES, MULTILINE, EMAIL, PHONE, URL, DECIMAL }
