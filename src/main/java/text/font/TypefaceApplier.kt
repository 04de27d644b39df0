/*
 * Holds either a plain record made of a name and a string, or a pending font application for a
 * TextView. postOnMain hands this object to a DispatchRunnable on the main looper. applyTypeface
 * adjusts the loaded font and sets it on the view, but only while the helper still waits for it.
 */
package text.font

import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import app.ui3.DispatchRunnable
import java.lang.ref.WeakReference

/**
 * Либо именованная запись (имя и строка), либо подстановка загруженного [Typeface]
 * в TextView через слабую ссылку.
 */
class TypefaceApplier {
  @JvmField val capabilitySpec: Int
  @JvmField val attrsText: Int
  /**
   * In the first form dispatch holds the name String; in the second it holds the view reference.
   * applyTypeface casts it, and target, to the second form, so calling it on a name record throws
   * ClassCastException.
   */
  @JvmField val dispatch: Any
  @JvmField val target: Any?

  constructor(capabilitySpec: Int, attrsText: Int, name: String, target: String?) {
    this.capabilitySpec = capabilitySpec
    this.attrsText = attrsText
    dispatch = name
    this.target = target
  }

  /**
   * The weak reference lets the view be collected while the font loads. If the reference has been
   * cleared, only the helper is updated.
   */
  constructor(helper: TextFontHelper, capabilitySpec: Int, attrsText: Int, viewRef: WeakReference<TextView>) {
    target = helper
    this.capabilitySpec = capabilitySpec
    this.attrsText = attrsText
    dispatch = viewRef
  }

  fun postOnMain() {
    Handler(Looper.getMainLooper()).post(DispatchRunnable(6, this))
  }

  /** Применяет полученный шрифт (с весом на API 28+), если его ещё ждут. */
  fun applyTypeface(typeface: Typeface) {
    var result = typeface
    // capabilitySpec is the weight, and -1 keeps the typeface's own weight. Italic comes from the
    // Typeface.ITALIC bit of attrsText: attrsText 2 with weight 700 gives a 700-weight italic.
    if (Build.VERSION.SDK_INT >= 28) {
      val weight = capabilitySpec
      if (weight != -1) {
        result = Typeface.create(result, weight, (attrsText and Typeface.ITALIC) != 0)
      }
    }
    val helper = target as TextFontHelper
    val viewRef = dispatch as WeakReference<*>
    // If the helper no longer waits for an async font, the result is dropped and neither the
    // helper nor the view changes.
    if (helper.asyncFontPending) {
      helper.fontTypeface = result
      val view = viewRef.get() as TextView?
      if (view != null) {
        // An attached view gets the font through its own message queue, with the helper's style
        // read now. A detached view is set at once.
        if (view.isAttachedToWindow) {
          val style = helper.style
          view.post { view.setTypeface(result, style) }
          return
        }
        view.setTypeface(result, helper.style)
      }
    }
  }
}
