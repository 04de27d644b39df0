package app.capture.model

/** Which records a record search offers: [ANY] type, or only the [PIPELINE] ones, headed by [label]. */
enum class RecordCategory(val label: String) {
    ANY("All records"),
    PIPELINE("Pipeline"),
}
