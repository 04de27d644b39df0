package app.media

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document

/** Lists folders the user granted through the system picker (tree URIs of the storage framework). */
class DocumentFolderReader(private val context: Context) {

    /** The entries of the folder [ref] (a tree or document URI under a granted tree). */
    fun listChildren(ref: String): List<MediaRef> {
        val uri = Uri.parse(ref)
        val folderId = try {
            if (DocumentsContract.isDocumentUri(context, uri)) DocumentsContract.getDocumentId(uri)
            else DocumentsContract.getTreeDocumentId(uri)
        } catch (e: IllegalArgumentException) {
            throw MediaException("This is not a folder that can be read.", false)
        }
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, folderId)
        val cursor = try {
            context.contentResolver.query(childrenUri, COLUMNS, null, null, null)
        } catch (e: SecurityException) {
            throw MediaException("Access to this folder was removed. Choose it again.", false)
        } ?: throw MediaException("The folder cannot be opened.", true)
        val out = ArrayList<MediaRef>()
        cursor.use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0) ?: continue
                val name = c.getString(1).orEmpty()
                val mime = c.getString(2).orEmpty()
                out += MediaRef(
                    DocumentsContract.buildDocumentUriUsingTree(uri, id).toString(),
                    name, mime,
                    if (c.isNull(3)) 0L else c.getLong(3),
                    if (c.isNull(4)) 0L else c.getLong(4),
                    name.startsWith("."),
                    mime == Document.MIME_TYPE_DIR,
                )
            }
        }
        return out
    }

    companion object {
        private val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED,
        )
    }
}
