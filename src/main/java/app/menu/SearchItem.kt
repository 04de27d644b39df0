package app.menu

class SearchItem(
    val id: String,
    val label: String,
    val keywords: List<String>,
    val sub: String,
    val boosted: Boolean = false,
    val rank: Int = -1,
    val weight: Int = 0,
    val group: String = "",
    val payload:Any?

)
