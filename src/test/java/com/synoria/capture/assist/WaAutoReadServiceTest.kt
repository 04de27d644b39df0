package com.synoria.capture.assist

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scan.ScanFound
import scan.ScanResult
import java.time.Duration

/** Job 5: the auto-read taps the WhatsApp chat header and reads the contact's number. */
@RunWith(RobolectricTestRunner::class)
class WaAutoReadServiceTest {

    private fun node(text: String?, bounds: Rect, clickable: Boolean = false, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = "com.whatsapp"
            this.text = text
            setBoundsInScreen(bounds)
            isClickable = clickable
            children.forEach { shadowOf(this).addChild(it) }
        }

    @Test
    fun readsNameFromTheChatAndNumberFromContactInfo() {
        val service = Robolectric.setupService(WaAutoReadService::class.java)
        val height = service.resources.displayMetrics.heightPixels
        val info = node(null, Rect(0, 0, 320, height), false,
            node("Ravi Kumar", Rect(20, height / 4, 300, height / 4 + 30)),
            node("+91 98765 43210", Rect(20, height / 3, 300, height / 3 + 30)))
        val header = node("Ravi Kumar", Rect(60, 10, 260, 40), true)
        shadowOf(header).setOnPerformActionListener { action, _ ->
            // WhatsApp opens the contact-info screen on a tap of the header.
            if (action == AccessibilityNodeInfo.ACTION_CLICK) shadowOf(service).setRootInActiveWindow(info)
            true
        }
        val chat = node(null, Rect(0, 0, 320, height), false, header,
            node("Hello, please send the price list", Rect(20, height / 2, 300, height / 2 + 30)))
        shadowOf(service).setRootInActiveWindow(chat)

        var result: ScanResult? = null
        service.read { result = it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val found = result as ScanFound
        assertEquals("Ravi Kumar", found.name)
        assertEquals("+91 98765 43210", found.phone)
        assertTrue(shadowOf(service).globalActionsPerformed.contains(AccessibilityService.GLOBAL_ACTION_BACK))
    }
}
