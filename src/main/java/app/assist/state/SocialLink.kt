/*
 * Result of SocialLinkParser. While state is 0, toString joins platform, kind, handle and extra
 * with slashes and leaves url out.
 */
package app.assist.state

internal class SocialLink(val platform: String, val kind: String, val handle: String = "", val extra: String = "", val url: String) {
    private var state = 0

    override fun toString(): String = when (state) {
        0 -> buildString { append(platform); append("/"); append(kind); append("/"); append(handle); append("/"); append(extra) }
        else -> super.toString()
    }

}
