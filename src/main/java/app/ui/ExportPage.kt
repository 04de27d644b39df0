package app.ui

import android.content.Intent
import app.assist.state.FactMapper
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import outbox.HistoryStore

/**
 * The "export" settings row's page (SettingsPageFactory kind 9): the capture history
 * (HistoryStore) as a CSV spreadsheet file, each cell made safe by FactMapper 18, handed to the
 * share sheet.
 */
class ExportPage : DetailPage() {

    override fun getTitle(): String = "Export history"

    override fun refresh() {
        body.removeAllViews()
        val kit = WidgetKit(context)
        val entries = runCatching { HistoryStore.instance.loadEntries() }.getOrDefault(arrayListOf())
        body.addView(kit.createFootnote("${entries.size} captures in the history. The file holds their time, type, title, status, link and detail.", kit.colors.mutedText))
        body.addView(kit.createButton("Share as CSV", true, false) {
            val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
            val rows = listOf(listOf("Time", "Type", "Title", "Status", "Link", "Detail")) + entries.map {
                listOf(time.format(Instant.ofEpochMilli(it.time)), it.type, it.title, it.status, it.url.orEmpty(), it.detail)
            }
            val csv = rows.joinToString("\r\n") { row -> row.joinToString(",") { cell -> FactMapper(18)(cell) as String } }
            val send = Intent(Intent.ACTION_SEND).setType("text/csv")
                .putExtra(Intent.EXTRA_SUBJECT, "capture-history.csv").putExtra(Intent.EXTRA_TEXT, csv)
            context.startActivity(Intent.createChooser(send, "Export history").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, kit.createLayoutParams())
    }
}
