package app.ui

/** How a [FormWidget] shows its form: [pinned] fields stay visible even when empty. */
class FormOptions(val pinned: List<String>)
