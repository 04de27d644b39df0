/*
 * Holds one set of share fields as read-only properties; EMPTY has blank strings and empty lists.
 */
package app.assist.state

class ShareData(
    val webUrl: String,
    val dataString: String,
    val action: String,
    val extras: List<String>,
    val itemTexts: List<String>,
    val itemUris: List<String>,
    val structured: String,
    val bundleHints: List<String>
) {
    companion object { val EMPTY = ShareData("", "", "", emptyList<String>(), emptyList<String>(), emptyList<String>(), "", emptyList<String>()) }
}
