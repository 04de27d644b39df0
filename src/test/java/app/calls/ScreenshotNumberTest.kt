package app.calls

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import app.ui.clickText
import com.synoria.capture.ui.NumberEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * A screenshot picked in the number dialog is read with OCR (OcrProcessor) and the phone number the
 * extractor finds in its text (PhoneExtractor, not the ID number above it) fills the field.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotNumberTest {

    @Test
    fun theNumberOnAPickedScreenshotFillsTheField() {
        val activity = Robolectric.buildActivity(NumberEntryActivity::class.java).setup().get()
        // A contact screenshot: a name, an ID number (no phone) and the mobile number.
        val shot = Bitmap.createBitmap(1000, 480, Bitmap.Config.ARGB_8888)
        Canvas(shot).apply {
            drawColor(Color.WHITE)
            val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 60f }
            drawText("Ravi Kumar", 40f, 120f, ink)
            drawText("Aadhaar 2345 6789 0123", 40f, 260f, ink)
            drawText("Mobile 98765 43210", 40f, 400f, ink)
        }
        val png = ByteArrayOutputStream().also { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://media.test/screenshot.png")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))

        // "Choose screenshot" opens the picker; the picker answers with the picked image.
        clickText(activity.window.decorView, "Choose screenshot")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))

        // The recognizers answer on the main looper while the picture is read off it.
        val end = System.currentTimeMillis() + 60_000
        while (activity.field.text.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals("98765 43210", activity.field.text.toString())
    }
}
