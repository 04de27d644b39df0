package app.rules

/** The languages a reply template can be written in, with their stored codes. */
enum class Language(val code: String, val label: String) {
    EN("en", "English"),
    HI("hi", "Hindi"),
    GU("gu", "Gujarati"),
}
