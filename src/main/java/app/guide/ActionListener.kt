package app.guide

/** One step of a tutorial: its heading and its body text. */
class ActionListener(val title: String, val body: String)
