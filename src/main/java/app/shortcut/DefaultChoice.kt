/*
 * Each instance is one button on the default-value editor, picked by kind, and hands a value to
 * the owner's submitValue, where null stands for no default.
 */
package app.shortcut

import app.shortcut2.DefaultValue

/** Choices on the default-value editor: Yes, No, no default, or the values ticked so far. */
class DefaultChoice(
    val owner: FieldEditor,
    val kind: Int
) : (() -> Unit) {
  override fun invoke() {
      when (kind) {
          0 -> owner.submitValue(
              DefaultValue(
                  value = "true",
                  label = "Yes",
                  multi = false
              )
          )

          1 -> owner.submitValue(
              DefaultValue(
                  value = "false",
                  label = "No",
                  multi = false
              )
          )

          2 -> owner.submitValue(null)
          else -> {
              // Any kind above 2 joins the ticked values: keys with ";" for the stored value,
              // labels with ", " for display. For example {a: A, b: B} gives value "a;b" and label
              // "A, B"; nothing ticked submits null, the same as kind 2.
              val selected = owner.chosenValues
              if (selected.isEmpty()) {
                  owner.submitValue(null)
              } else {
                  owner.submitValue(
                      DefaultValue(
                          value = selected.keys.joinToString(";"),
                          label = selected.values.joinToString(", "),
                          multi = true
                      )
                  )
              }
          }
      }
  }
}
