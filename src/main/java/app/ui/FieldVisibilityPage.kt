package app.ui

/** The fields hidden from the capture form for [model], one line a field. */
class FieldVisibilityPage(var model: String) : DetailPage() {

    override fun getTitle(): String = "Visible fields"

    /** Applies [change] to the hidden fields of each record type; true when they changed. */
    fun edit(change: (Map<String, Set<String>>) -> Map<String, Set<String>>): Boolean {
        val next = change(hidden)
        if (next == hidden) return false
        hidden = next
        return true
    }

    override fun refresh() {
        body.removeAllViews()
        val kit = WidgetKit(context)
        kit.addHeader(body, model)
        val fields = hidden[model].orEmpty()
        if (fields.isEmpty()) body.addView(kit.createText("No hidden fields for this record type.", 14f, kit.theme.textSecondary, false))
        for (field in fields) body.addView(kit.createText(field, 14f, kit.theme.textPrimary, false))
    }

    companion object {
        /** Hidden fields by record type; the record types hidden as a whole stand under "". */
        var hidden: Map<String, Set<String>> = emptyMap()
    }
}
