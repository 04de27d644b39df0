package widgets

/** A text input of the app's panels (a search box's query field). */
typealias InputField = android.widget.EditText
