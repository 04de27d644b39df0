package app.media

/** Where the media folders the picker offers live on the phone's main storage. */
object MediaFolders {
    /**
     * Tree document ids worth opening the folder picker at for [source], best first: WhatsApp
     * keeps its media under Android/media since Android 11 (API 30), in its own folder before;
     * a plain folder has none.
     */
    fun defaultPath(source: MediaSource, sdk: Int): List<String> = when (source) {
        MediaSource.WHATSAPP -> if (sdk >= 30) listOf("primary:Android/media/com.whatsapp/WhatsApp/Media", "primary:WhatsApp/Media")
            else listOf("primary:WhatsApp/Media")
        MediaSource.WHATSAPP_BUSINESS -> if (sdk >= 30) listOf("primary:Android/media/com.whatsapp.w4b/WhatsApp Business/Media", "primary:WhatsApp Business/Media")
            else listOf("primary:WhatsApp Business/Media")
        MediaSource.DOWNLOADS -> listOf("primary:Download")
        MediaSource.FOLDER -> emptyList()
    }

    /** A folder id that names WhatsApp; the official apps' folders are told apart by their package. */
    val variantPattern = Regex("whatsapp")
}

/** Which WhatsApp storage a folder is: the per-app folder under Android/media, or the old shared one. */
enum class StorageScope { SCOPED, LEGACY }

/** Orders saved folders (kind 0: by the time they were added, oldest first). */
class FieldComparator(val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((a as FolderEntry).addedAt, (b as FolderEntry).addedAt)
}
