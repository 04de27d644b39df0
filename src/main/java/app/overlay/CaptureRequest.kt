package app.overlay

import android.graphics.Bitmap
import app.address.Extraction
import com.synoria.capture.assist.AssistResult

class CaptureRequest(
    val screenText: String,
    val bitmap: Bitmap?,
    val label: String?,
    val timestamp: Long,
    val source: String = "",
    val flagged: Boolean,
    val extra: String? = null,
    val assistResult: AssistResult? = null,
) {
    /**
     * Volatile lets a value cached on one thread be seen by others without locking.
     */
    @Volatile
    internal var cachedInfo: Extraction? = null
}
