package app.screens

/** A review shown over a form; [close] takes it away. */
class ReviewPanel(val close: () -> Any?)
