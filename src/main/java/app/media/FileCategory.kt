package app.media

/** The kind axis of an attachable file. */
enum class FileCategory {
    IMAGE, DOCUMENT, AUDIO, VIDEO, OTHER;

    companion object {
        /** Extensions that count as documents whatever their declared type. */
        val docExt = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "txt", "csv")

        fun classify(mime: String, name: String): FileCategory = MediaUtils.classify(mime, name)
    }
}
