package app.address

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrProcessorTest {

    private fun image(background: Int, ink: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(background)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; textSize = 64f }
        canvas.drawText("Call 98765 43210", 40f, 160f, paint)
        return bitmap
    }

    // The recognizers answer on the main looper, as on a phone: the OCR runs on a worker while
    // the test's main thread keeps the looper going.
    private fun read(bitmap: Bitmap): List<String> {
        val job = CoroutineScope(Dispatchers.Default).async { OcrProcessor.processBitmap(bitmap) { } }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return runBlocking { job.await() }
    }

    @Test
    fun readsDarkTextOnLightAndLightTextOnDark() {
        for ((background, ink) in listOf(Color.WHITE to Color.BLACK, Color.BLACK to Color.WHITE)) {
            val lines = read(image(background, ink))
            assertTrue(lines.toString(), lines.any { it.replace(" ", "").contains("9876543210") })
        }
    }

    @Test
    fun twoColumnsOnOneRowAreBothKept() {
        val row = arrayListOf(TextLine("Mobile", 100, 40, 20, 0.9f), TextLine("Email", 100, 500, 20, 0.9f))
        assertEquals(listOf("Mobile", "Email"), OcrProcessor.removeDuplicateLines(row).map { it.text })
    }
}
