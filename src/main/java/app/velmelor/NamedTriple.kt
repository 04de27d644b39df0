/*
 * Holds three read-only integers together with a name.
 */
package app.velmelor

class NamedTriple(val first: Int, val second: Int, val third: Int, val name: String)
