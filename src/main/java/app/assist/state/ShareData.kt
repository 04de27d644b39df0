package app.assist.state

class ShareData(
    val webUri: String,
    val intentData: String,
    intentAction: String,
    val intentTexts: List<String>,
    val clipTexts: List<String>,
    val clipUris: List<String>,
    val mimeType: String?,
    val extraTexts: List<String>
) {
    companion object { val EMPTY = ShareData("", "", "", emptyList<String>(), emptyList<String>(), emptyList<String>(), "", emptyList<String>()) }
}
