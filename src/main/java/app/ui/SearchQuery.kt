package app.ui

/** The editor's search query; [update] replaces its text. */
class SearchQuery {
    var text = ""
    fun update(text: String) {
        this.text = text
    }
}
