package app.media

import android.content.ContentResolver
import android.content.Context

class ResolverHolder(ctx: Context) {
  /**
   * Uses the application context so an Activity isn't kept alive.
   */
  val resolver: ContentResolver = ctx.applicationContext.contentResolver

  companion object {
    /** The app-wide resolver the capture payload reads shared files through. */
    val loader: ResolverHolder by lazy { ResolverHolder(AttachVault.app) }

    /** Whether audio passes the attachment checks (the attach settings' allow_audio switch). */
    fun checksEnabled(): Boolean = AttachVault.isAudioAllowed()
  }
}
