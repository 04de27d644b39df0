/*
 * Read-only record of a text, its offsets and other fields.
 */
package app.assist.state

class TextSpan(
    val text: String,
    val start: Int,
    val end: Int,
    val rank: Int,
    val count: Int,
    val id: String,
    val flags: Int
)
