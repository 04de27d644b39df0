/*
 * Tests whether a string is a key of scope.fields; every mode value gives the same check.
 */
package app.domain2

internal class KeyPredicate(val scope: ViewBundle, val mode: Int) : Function1<String, Boolean> {
  override fun invoke(it: String): Boolean =
    when (mode) {
      0 -> scope.fields.containsKey(it)

      else -> scope.fields.containsKey(it)
    }
}
