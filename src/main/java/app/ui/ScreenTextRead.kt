package app.ui

import android.graphics.Bitmap
import app.address.OcrProcessor
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * A capture's picture read (findByEvent's CreateBatchRequest 17, after "Reading the screen…"): the
 * text in [picture], read with OCR, one line per recognised line.
 */
internal class ScreenTextRead(
    @Suppress("UNUSED_PARAMETER") panel: CaptureFormPanel,
    private val picture: Bitmap,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String = OcrProcessor.processBitmap(picture) {}.joinToString("\n")
}
