package app.media

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.util.Size
import java.io.ByteArrayOutputStream
import java.io.File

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

    /**
     * A JPEG preview about [sizePx] square of [ref] (a content URI, or a file path of an image), or
     * null when none can be made.
     */
    fun loadThumbnail(ref: MediaRef, sizePx: Int): ByteArray? = runCatching {
        val size = Size(sizePx, sizePx)
        val bitmap = if (ref.ref.startsWith("content:")) context.contentResolver.loadThumbnail(Uri.parse(ref.ref), size, null)
        else ThumbnailUtils.createImageThumbnail(File(ref.ref), size, null)
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }.getOrNull()

    companion object {
        private val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED,
        )
    }
}
