package app.health

/** WebView provider health. */
data class WebViewHealth(
    val packageName: String?,
    val versionName: String?,
    val major: Int?,
)
