package app.capture.model

/** One record of a record list (RecordListLoader's rows): a search hit ([OdooSearchHelper.RecordHit]). */
typealias RecordText = OdooSearchHelper.RecordHit

/** The hit's id, name, archived flag, details line and last update, under the names RecordListLoader reads. */
fun RecordText.getRecordId(): Int = id
fun RecordText.getName(): String = name
fun RecordText.getArchived(): Boolean = isArchived
fun RecordText.getInfo(): String = subtitle
fun RecordText.getUpdated(): String = updatedAt
