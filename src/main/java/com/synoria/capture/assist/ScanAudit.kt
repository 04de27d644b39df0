package com.synoria.capture.assist

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts screen captures. [next] increments an atomic counter and logs it under OQC_SCAN, so
 * logcat shows how many captures ran and what triggered each one.
 */
object ScanAudit {

    private val counter = AtomicInteger(0)

    /** Increment the counter and log it together with [trigger]. */
    @JvmStatic
    fun next(trigger: String): Int {
        // Atomic, so concurrent callers each get a distinct number; the first call returns 1.
        val n = counter.incrementAndGet()
        // A logging failure is swallowed so the count is still returned.
        runCatching {
            Log.i("OQC_SCAN", "scan#$n trigger=$trigger")
        }
        return n
    }

    /** Current count since process start or last [resetForTest]. */
    fun getCount(): Int = counter.get()

    /** Reset the counter to zero. */
    fun resetForTest() { counter.set(0) }

    /**
     * Label "SimpleClass.method" for the first frame outside AssistCapture, ScanAudit and the
     * java./kotlin. runtime, or "unknown" if there is none.
     */
    fun triggerFromStack(stack: Array<StackTraceElement>): String {
        for (element in stack) {
            val cls = element.className
            // Prefix match also skips nested classes such as AssistCapture$Companion.
            if (!cls.startsWith("com.synoria.capture.assist.AssistCapture") &&
                !cls.startsWith("com.synoria.capture.assist.ScanAudit") &&
                !cls.startsWith("java.") &&
                !cls.startsWith("kotlin.")) {
                // For example "com.example.Foo" with method "bar" gives "Foo.bar".
                return "${cls.substringAfterLast('.')}.${element.methodName}"
            }
        }
        return "unknown"
    }
}
