package app.calls

import app.directions.AddressResult
import app.directions.FoundAddress
import app.directions.MissingAddress
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.synoria.capture.service.OverlayService
import com.synoria.capture.widget.LazyWidgetProvider
import app.media.UiHelpers as Units
import app.handover.HandoverViews
import app.ui.Navigator
import app.ui.SearchPage
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

// Runs one of several small UI or background tasks; taskId picks which one
// and target, extra and payload carry what that task needs.
class TaskRunnable(val target: Any?, val extra: Any?, val payload: Any?, val taskId: Int) : Runnable {

    /**
     * Moves context into target and the group into extra, the order tasks 10 and 22 read them in.
     */
    constructor(group: ViewGroup, value: Any?, context: Context, taskId: Int) : this(context, group, value, taskId)

    constructor(value: Any?, context: Context, other: Any?, taskId: Int) : this(context, value, other, taskId)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
       // Each branch casts target, extra and payload to fixed types, so a task id paired with the
       // wrong arguments fails with ClassCastException. Any id not listed falls to the image
       // branch. Ids 3, 6, 7, 12, 13, 16, 17 and 20-23 (no caller posts them) and 2, 4, 14, 15, 18, 19
       // (their posters wait on other parts' names) stand in TaskRunnable2.
       when (taskId) {
      5 -> run {
        val outcome = extra as Result<*>
        val source = target as Context
        val packageName = payload as LinearLayout

            val failure = outcome.exceptionOrNull()
            if (failure != null) {
                HandoverViews.showStatus(
                    source, packageName, "directions",
                    "Could not read the address: " + HandoverViews.errorMessage(failure),
                    false
                )
                return@run
            }
            when (val found = outcome.getOrNull() as AddressResult) {
                is MissingAddress -> HandoverViews.showStatus(source, packageName, "directions", found.why, false)
                is FoundAddress -> {
                    val value = found.text
                    HandoverViews.showStatus(source, packageName, "directions", value, true)
                    val lat = found.lat
                    val lon = found.lng
                    // With lat 1.5, lon 2.25 and label "Depot" this gives
                    // "geo:1.5,2.25?q=1.5,2.25(Depot)"; without coordinates, "geo:0,0?q=Depot".
                    // URLEncoder turns spaces into '+'.
                    val geo = if (lat != null && lon != null) {
                        val q = URLEncoder.encode(value, "UTF-8")
                        "geo:$lat,$lon?q=$lat,$lon($q)"
                    } else {
                        "geo:0,0?q=" + URLEncoder.encode(value, "UTF-8")
                    }
                    // NEW_TASK is required because source may not be an activity.
                    try {
                        source.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(geo))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: ActivityNotFoundException) {
                        // No maps app intent filter. Try the Google Maps URL
                        // as a fallback. If that fails too, tell the user.
                        try {
                            // The web search prefers coordinates and falls back to the label.
                            val query = if (found.lat != null && found.lng != null) {
                                "${found.lat},${found.lng}"
                            } else {
                                found.text
                            }
                            val encoded = URLEncoder.encode(query, "UTF-8")
                            val mapsUrl = "https://www.google.com/maps/search/?api=1&query=$encoded"
                            source.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (e2: Exception) {
                            HandoverViews.showStatus(
                                source, packageName, "directions",
                                "$value - no maps app or browser found.",
                                false
                            )
                        }
                    } catch (e: SecurityException) {
                        // No web fallback here; the user only sees the message.
                        HandoverViews.showStatus(
                            source, packageName, "directions",
                            "$value - could not open the maps app.",
                            false
                        )
                    }
                }
            }
      }

      8 -> OverlayService.runOnce(target as OverlayService, extra as AtomicBoolean, payload as (Any?) -> Unit)
      9 -> run {
              (target as (Bitmap?, String?) -> Any?).invoke(extra as Bitmap?, payload as String?)
      }
      10 -> run {
              val ctx = target as Context
              (extra as ScrollView).smoothScrollTo(
                  0,
                  maxOf(0, (payload as LinearLayout).top - Units.toPx(ctx, 1, 12f).toInt())
              )
      }
      11 -> run {
              val page = target as SearchPage
              val query = extra as String
              val navigator = payload as Navigator
              page.input.requestFocus()
              // The keyboard is forced up only for an empty query; otherwise focus alone is set.
              if (query.isEmpty()) {
                  val manager = navigator.context.getSystemService("input_method") as? InputMethodManager
                  manager?.showSoftInput(page.input, 0)
              }
      }
      24 -> LazyWidgetProvider.handleUpdate(
              extra as String,
              target as Context,
              payload as BroadcastReceiver.PendingResult
          )
      else -> run {
              val image = target as ImageView
              val key = extra as String?
              val bitmap = payload as Bitmap?
              // only the request the view still waits for may set its image
              if (image.tag == key) {
                  if (bitmap != null) {
                      image.setImageBitmap(bitmap)
                  } else {
                      image.setImageDrawable(null)
                  }
              }
      }
    }
    }
}
