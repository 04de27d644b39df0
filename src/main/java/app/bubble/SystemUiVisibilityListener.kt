package app.bubble

import android.view.View

/** Older Androids report hidden bars through system UI flags; they go into the window's evidence. */
@Suppress("DEPRECATION")
class SystemUiVisibilityListener(private val window: OverlayWindow) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        window.updateEvidence(window.evidence.copy(legacyFlags = visibility))
    }
}
