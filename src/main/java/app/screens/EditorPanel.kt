package app.screens

/** An editor panel; [refresh] draws it again from its current values. */
class EditorPanel(val refresh: () -> Any?)
