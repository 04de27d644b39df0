package app.media

import android.content.ContentResolver
import android.content.Context

class ResolverHolder(ctx: Context) {
  /**
   * Uses the application context so an Activity isn't kept alive.
   */
  val resolver: ContentResolver = ctx.applicationContext.contentResolver
}
