/*
 * Builds themed Android views and posts the save-result notifications for outbox entries, all from
 * one stored context. The view helpers (texts, captions, headers, rows, tags, buttons, tab strips)
 * build each widget and return it for the caller to place. notifySaved and notifyFailure share one
 * notification id per entry, so a later result replaces an earlier one, and their taps open the
 * main activity's outbox screen. The companion keeps a lazily created shared instance and checks
 * package signatures against KnownSignatures. buildComponent wires the runtime providers. The
 * context must be set before any member that reads it is called.
 */
package app.ui2

import adapter.CallbackAdapter
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.AssistUtils
import app.calls.SchedulerFactory as CaptureController
import app.connection.Preconditions
import app.dispatch.AppServices
import app.dispatch.UploaderFactory as FormController
import app.dispatch.SyncHelperFactory
import app.runtime.ComponentBundle
import app.runtime.ComponentFactory
import app.runtime.RuntimeModule
import app.stub.CctBackend
import app.ui.ActionLambda
import app.ui.BlockLayout
import app.ui.ClickAction2
import app.ui.BackendRegistryFactory as PayloadHolder
import app.ui.ViewClickListener
import app.ui.ViewFactory
import app.ui3.ButtonKind
import app.ui3.ButtonSize
import app.ui3.TabStrip
import app.ui3.TextStyle2
import app.ui3.TextStyles
import app.ui3.ThemedViews
import app.util.DesignSettings
import app.util.SectionHeader
import b.a_2 as ContextHolder
import callback.Action
import callback.ItemCallback
import com.synoria.capture.ui.MainActivity
import app.velmelor.ResolveUtil as ConfigSource
import inject.CachedProvider
import androidx.core.app.NotificationCompat
import kotlin.Pair as Pair2
import outbox.OutboxEntry
import app.media.UiHelpers
import app.dispatch.OdooSyncHelper
import java.util.Locale
import app.text2.StringUtils
import app.text2.StringUtils2

/** Builds views and the save notifications, and checks package signatures. */
class NotificationUi {
  /**
   * Creates the channel with id str, name str2 and importance i, and does nothing when the manager
   * is unavailable. Calling it before every notification is allowed, because creating a channel
   * whose id already exists keeps the settings it was first given.
   */
  fun createChannel(i: Int, str: String, str2: String) {
    val notificationManager = notificationManager
    if (notificationManager != null) {
      notificationManager.createNotificationChannel(NotificationChannel(str, str2, i))
    }
  }

  /**
   * Returns a muted-color caption that is present in the layout but hidden when it has nothing
   * useful to show.
   */
  fun createCaption(s: CharSequence, f: Float): TextView {
    val themeColors = DesignSettings.themeColors
    val context = context
    val r5 = ViewFactory.createTextDefaultColor(
      context,
      s,
      f,
      themeColors.muted,
      16
    )
    // Both blank and long captions collapse to GONE, so they take no space: a 41-character string
    // is hidden, while a 40-character one stays visible.
    if (StringUtils.isBlank(s) || s.length > 40) {
      r5.visibility = View.GONE
    }
    return r5
  }

  /**
   * Read fresh from the context on each access; this can be null, so every caller checks it before
   * use.
   */
  val notificationManager: NotificationManager?
    get() {
      return context.getSystemService(
        NotificationManager::class.java
      )
    }

  /**
   * Converts i dp to pixels with UiHelpers.dpToPx and drops the fraction, so toPixels(16) on a
   * 2.0-density screen gives 32.
   */
  fun toPixels(i: Int): Int {
    return UiHelpers.dpToPx(context, 1, i.toFloat()).toInt()
  }

  /**
   * Stacks a bold accent title over a small centered caption. The caption comes from
   * createCaption, so a blank or over-40-character subtitle leaves only the title showing.
   */
  fun createHeader(title: String, s: String): LinearLayout {
    val verticalLayout = createVerticalLayout()
    verticalLayout.setPadding(
      toPixels(16),
      toPixels(40),
      toPixels(16),
      toPixels(24)
    )
    verticalLayout.gravity = Gravity.CENTER_HORIZONTAL
    val createText = createText(
      title,
      16.0f,
      DesignSettings.themeColors.accent,
      true
    )
    createText.gravity = Gravity.CENTER
    verticalLayout.addView(createText)
    val createCaption = createCaption(s, 13.0f)
    createCaption.gravity = Gravity.CENTER
    createCaption.setPadding(0, toPixels(6), 0, 0)
    verticalLayout.addView(createCaption)
    return verticalLayout
  }

  /**
   * Set by the two-argument constructor and left unset by the no-argument one. Any method that
   * reads it before it is assigned throws.
   */
  lateinit var context: Context

  /**
   * Modes 1 and 2 keep the given context as it is. Any other value, such as the 0 that getInstance
   * passes, stores the application context instead.
   */
  constructor(context: Context, i: Int) {
    when (i) {
      1 -> {
        this.context = context
      }
      2 -> {
        this.context = context
      }
      else -> {
        this.context = context.applicationContext
      }
    }
  }

  /**
   * Below API 33 no runtime permission is needed, so this returns true. From 33 on, it returns
   * true only when POST_NOTIFICATIONS has been granted.
   */
  fun canPostNotifications(): Boolean {
    if (Build.VERSION.SDK_INT < 33) return true
    return context.checkSelfPermission(
      "android.permission.POST_NOTIFICATIONS"
    ) == 0
  }

  /**
   * Orientation 1 lays the children out top to bottom.
   */
  fun createVerticalLayout(): LinearLayout {
    val linearLayout = LinearLayout(context)
    linearLayout.orientation = 1
    return linearLayout
  }

  /**
   * Text size goes through TextStyles.setSnappedTextSize. When bold is true, the current typeface
   * is reapplied with the bold style.
   */
  fun createText(
    s: CharSequence,
    f: Float,
    i: Int,
    bold: Boolean
  ): TextView {
    val ctx = context
    val textView = TextView(ctx)
    textView.text = s
    TextStyles.setSnappedTextSize(
      textView,
      f
    )
    textView.setTextColor(i)
    if (bold) {
      textView.setTypeface(textView.typeface, 1)
    }
    return textView
  }

  /**
   * Posts nothing when notifications are not permitted. Unlike notifySaved, this leaves any
   * existing notification for the entry in place.
   */
  fun notifyFailure(e: OutboxEntry) {
    if (canPostNotifications()) {
      // The failure channel uses importance 4, higher than the 2 of the saved-result channel.
      createChannel(
        4,
        "oqc_bg_alert",
        "Needs your attention"
      )
      val lastError = e.lastError
      // The error text falls back to a fixed message when lastError is null or blank, and is
      // limited to 140 characters. The same label is used in both the short text and the expanded
      // text.
      val label = StringUtils.truncate(
        140,
        if (lastError.isNullOrBlank()) "Odoo did not accept it." else lastError
      )
      val notificationManager = notificationManager
      if (notificationManager != null) {
        // This is the same id that notifySaved uses, so a later success for this entry replaces
        // this failure notice.
        val id = notificationId(
          e
        )
        val notificationBuilder = NotificationCompat.Builder(
          context, "oqc_bg_alert"
        )
        notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error)
        notificationBuilder.setContentTitle(
          "Could not save " + e.resolveType()
            .label.lowercase(Locale.ROOT)
        )
        val title = e.title
        notificationBuilder.setContentText(
          (StringUtils.truncate(
            50,
            if (title.isNullOrBlank()) "(no title)" else title
          ) + " - " + label)
        )
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.bigText(
          describeSave(e) + "\n" + label + "\nNothing was lost. It is kept under Pending saves."
        )
        notificationBuilder.setStyle(bigTextStyle)
        notificationBuilder.setPriority(1)
        notificationBuilder.setCategory("err")
        notificationBuilder.setAutoCancel(
          true
        )
        // Tapping the body opens the outbox with no retry extra. The two actions use request codes
        // id+1 and id+2, so each of the three PendingIntents stays separate, and the Retry intent
        // keeps its own retry_id.
        notificationBuilder.setContentIntent(createOutboxIntent(
          notificationId(e),
          null
        ))
        // Only this action passes the entry id, which createOutboxIntent stores as the retry_id
        // extra.
        notificationBuilder.addAction(
          0,
          "Retry",
          createOutboxIntent(
            notificationId(e) + 1,
            e.id
          )
        )
        notificationBuilder.addAction(
          0,
          "Open",
          createOutboxIntent(
            notificationId(e) + 2,
            null
          )
        )
        notificationManager.notify(
          id,
          notificationBuilder.build()
        )
      }
    }
  }

  /**
   * Builds a two-column row with a muted label on the start side and an accent-colored value.
   */
  fun createLabeledRow(
    label: String,
    value: String
  ): BlockLayout {
    val context = context
    val createStyledText = TextStyles.createStyledText(
      context,
      value,
      TextStyle2.Body,
      DesignSettings.themeColorsOf(context).accent
    )
    // The row is at least 48dp tall, with 4dp of padding above and below.
    val borderedLayout = BlockLayout(context, 5)
    val themeColors = DesignSettings.themeColorsOf(
      context
    )
    borderedLayout.orientation =
      LinearLayout.HORIZONTAL
    borderedLayout.gravity = Gravity.CENTER_VERTICAL
    borderedLayout.minimumHeight = SectionHeader.dpToPx(context, 48)
    borderedLayout.setPaddingRelative(
      0,
      SectionHeader.dpToPx(
        context,
        4
      ),
      0,
      SectionHeader.dpToPx(
        context,
        4
      )
    )
    val linearLayout2 = AssistUtils.newGravityLayout(
      context, 0, 16
    )
    linearLayout2.addView(
      TextStyles.createStyledText(
        context,
        label,
        TextStyle2.SubheadStrong,
        themeColors.muted
      )
    )
    // Both columns have width 0, so the weights split the row: 38% for the label and 62% for the
    // value. On a 1000px row that gives 380px and 620px.
    borderedLayout.addView(
      linearLayout2,
      LinearLayout.LayoutParams(
        0,
        -2,
        0.38f
      )
    )
    borderedLayout.addView(
      createStyledText,
      LinearLayout.LayoutParams(
        0,
        -2,
        0.62f
      )
    )
    // The row fills its parent's width and wraps its height.
    borderedLayout.layoutParams = LinearLayout.LayoutParams(
      -1,
      -2
    )
    return borderedLayout
  }

  /**
   * Orientation 0 lays the children out side by side, centered vertically.
   */
  fun createHorizontalLayout(): LinearLayout {
    val linearLayout = LinearLayout(context)
    linearLayout.orientation = 0
    linearLayout.gravity = Gravity.CENTER_VERTICAL
    return linearLayout
  }

  /** The saved-results handler's name for [notifySaved]. */
  fun deliver(outboxEntry: OutboxEntry, str: String?) = notifySaved(outboxEntry, str)

  /**
   * When str is a web link, a tap opens that link. Otherwise a tap opens the outbox screen.
   */
  fun notifySaved(outboxEntry: OutboxEntry, str: String?) {
    val context = context
    // Without permission, this still clears the entry's earlier notification, such as a failure
    // notice, so that notice does not stay after the save succeeded.
    if (!canPostNotifications()) {
      val notificationManager = notificationManager
      if (notificationManager != null) {
        notificationManager.cancel(
          notificationId(
            outboxEntry
          )
        )
      }
    } else {
      createChannel(
        2,
        "oqc_bg_result",
        "Saved"
      )
      val activity: PendingIntent?
      if (str != null) {
        // Only web links are opened; anything else falls back to the outbox.
        val link =
          if (StringUtils2.startsWith(
              str,
              "https://",
              false
            ) || StringUtils2.startsWith(
              str,
              "http://",
              false
            )
          ) str else null
        // The PendingIntent's request code is the entry's notification id. The elvis operator
        // switches to the outbox intent if getActivity yields null.
        if (link != null) {
          activity = PendingIntent.getActivity(
            context,
            notificationId(
              outboxEntry
            ),
            Intent(
              "android.intent.action.VIEW", Uri.parse(link)
            )
              .addFlags(268435456),
            67108864
          )
            ?: createOutboxIntent(
              notificationId(
                outboxEntry
              ),
              null
            )
        } else activity = createOutboxIntent(
          notificationId(
            outboxEntry
          ),
          null
        )
      } else activity = createOutboxIntent(
        notificationId(
          outboxEntry
        ),
        null
      )
      val notificationManager = notificationManager
      if (notificationManager != null) {
        val id = notificationId(
          outboxEntry
        )
        val notificationBuilder = NotificationCompat.Builder(
          context, "oqc_bg_result"
        )
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done)
        notificationBuilder.setContentTitle(
          "Saved to Odoo"
        )
        notificationBuilder.setContentText(
          describeSave(
            outboxEntry
          )
        )
        notificationBuilder.setAutoCancel(
          true
        )
        // The success notice removes itself after 10 seconds. A failure notice stays until it is
        // tapped.
        notificationBuilder.setTimeoutAfter(10000L)
        notificationBuilder.setContentIntent(activity)
        notificationManager.notify(
          id,
          notificationBuilder.build()
        )
      }
    }
  }

  /**
   * Draws the text on a rounded background filled with color i, and gives the tag full width and
   * an 8dp top margin so that stacked tags are spaced apart.
   */
  fun createTag(i: Int, text: String): TextView {
    val applicationContext =
      context
    val styledText = ViewFactory.createTextDefaultColor(
      applicationContext,
      text,
      13.0f,
      0,
      24
    )
    styledText.setPadding(
      toPixels(10),
      toPixels(8),
      toPixels(10),
      toPixels(8)
    )
    styledText.background = ViewFactory.createRoundedBackground(
      applicationContext,
      i,
      8,
      0,
      24
    )
    val layoutParams =
      LinearLayout.LayoutParams(
        -1,
        -2
      )
    layoutParams.topMargin = toPixels(8)
    styledText.layoutParams = layoutParams
    return styledText
  }

  /**
   * Wraps ViewFactory's padded layout in full-width params with an 8dp top margin, the same
   * spacing createTag uses.
   */
  fun createPaddedLayout(i: Int): LinearLayout {
    val createPaddedLayoutDefault = ViewFactory.createPaddedLayoutDefault(
      context, i, 4
    )
    val layoutParams =
      LinearLayout.LayoutParams(
        -1,
        -2
      )
    layoutParams.topMargin = toPixels(8)
    createPaddedLayoutDefault.layoutParams = layoutParams
    return createPaddedLayoutDefault
  }

  /**
   * Leaves context unset. Code using this constructor must assign context before calling
   * buildComponent or any view method.
   */
  constructor()

  /** Wires the runtime's providers together; the context must be set first. */
  fun buildComponent(): ComponentBundle {
    if (!this::context.isInitialized) throw IllegalStateException(
      Context::class.java.canonicalName + " must be set"
    )
    val context = context
    val builder = ComponentBundle()
    // The runtime and backend are wrapped once and stored on the builder. The lines below read
    // them back, so every controller shares the same cached providers.
    builder.runtime = CachedProvider.wrap(RuntimeModule.instance)
    val contextHolder = ContextHolder(context)
    builder.contextHolder = contextHolder
    val backendFactory = CctBackend(2, contextHolder)
    builder.backend = CachedProvider.wrap(
      PayloadHolder(contextHolder, 29, backendFactory)
    )
    // One cached sync-helper provider, provider1, is passed to several roles below: sync helper,
    // guard, and the extra provider parameters of the controllers and services.
    val syncHelper = OdooSyncHelper(builder.contextHolder)
    val provider1 =
      CachedProvider.wrap(
        SyncHelperFactory(7, syncHelper)
      )
    builder.syncHelper = provider1
    val configSource = ConfigSource(9)
    val holder = builder.contextHolder
    // The scheduler is built before the controllers because the capture controller, the form
    // controller and AppServices all receive this same instance.
    val scheduler = ComponentFactory(holder, provider1, configSource, 8)
    val runtime = builder.runtime
    val backend = builder.backend
    // All form-controller fields are assigned before it is placed in the components factory below.
    val captureController = CaptureController(runtime, backend, scheduler, provider1, provider1, 9)
    val formController = FormController()
    formController.contextHolder = holder
    formController.backend = backend
    formController.syncHelper = provider1
    formController.scheduler = scheduler
    formController.runtime = runtime
    formController.guard = provider1
    val appServices = AppServices(runtime, provider1, scheduler, provider1)
    // Components are assembled last because this factory takes the already-wired capture
    // controller, form controller and services.
    builder.components = CachedProvider.wrap(
      ComponentFactory(
        captureController,
        formController,
        appServices,
        0
      )
    )
    return builder
  }

  /**
   * Builds a PendingIntent that opens MainActivity with the extra screen set to outbox. Request
   * code i keeps intents for different entries and actions apart.
   */
  fun createOutboxIntent(i: Int, str: String?): PendingIntent {
    val context = context
    val intent = Intent(context, MainActivity::class.java).addFlags(335544320)
        .putExtra("screen", "outbox")
    // When str is present, it is passed on as retry_id. The Retry action uses this, and the plain
    // tap targets leave it out.
    if (str != null) intent.putExtra("retry_id", str)
    val activity = PendingIntent.getActivity(context, i, intent, 67108864 or 134217728)
    return activity
  }

  /**
   * Uses the label as the text and leaves styling to ThemedViews.applyBadgeStyle, which receives
   * i1 and i.
   */
  fun createStyledText(i: Int, i1: Int, label: String): TextView {
    val applicationContext = this.context
    val textView = TextView(applicationContext)
    textView.text = label
    ThemedViews.applyBadgeStyle(
      textView,
      i1,
      i
    )
    return textView
  }

  /**
   * Puts the views into one horizontal row inside a scroll view with its scroll bar hidden, so a
   * row wider than the screen can be swiped. With no views, the row is empty.
   */
  fun createScrollRow(vararg items: View): HorizontalScrollView {
    val applicationContext = context
    val linearLayout = LinearLayout(applicationContext)
    linearLayout.orientation = 0
    for (v in items) {
      linearLayout.addView(v)
    }
    val horizontalScrollView = HorizontalScrollView(applicationContext)
    horizontalScrollView.isHorizontalScrollBarEnabled = false
    horizontalScrollView.addView(linearLayout)
    return horizontalScrollView
  }

  fun createCountLabel(num: Int?, label: String): TextView {
    // With a count of 3, the label Notes becomes Notes (3). With null, it stays Notes.
    val str2 = if (num != null) "$label ($num)" else label
    val accent = DesignSettings.themeColors.accent
    val applicationContext =
      context
    val textView = TextView(applicationContext)
    textView.text = str2
    TextStyles.setSnappedTextSize(
      textView,
      14.0f
    )
    textView.setTextColor(accent)
    textView.setTypeface(textView.typeface, 1)
    textView.setPadding(
      0,
      toPixels(14),
      0,
      toPixels(4)
    )
    textView.setTypeface(textView.typeface, 1)
    return textView
  }

  /**
   * The strip in the (index, label) callback form: [l] gets the picked index; the pair holds the
   * strip's action and the strip itself (the chatter's mode switch reads [Pair2.second]).
   */
  internal fun createList(list: List<String>, i: Int, l: (Int, Any?) -> Unit): Pair2<ActionLambda, TabStrip> {
    // Adapts the ItemCallback overload. The picked index is cast to Int, and the label is looked
    // up with getOrNull, so an index outside the list passes null. The returned pair is swapped to
    // (action, strip).
    val made = createList(list, i) { picked -> l(picked as Int, list.getOrNull(picked)) }
    return Pair2(made.second, made.first)
  }

  /** A horizontal row ([createHorizontalLayout]), as the chatter's buttons sit in. */
  fun createRow(): LinearLayout = createHorizontalLayout()

  /**
   * Returns (strip, action). The caller's callback reaches the strip through CallbackAdapter.
   */
  internal fun createList(
    list: List<String>,
    i: Int,
    l: ItemCallback
  ): Pair2<TabStrip, ActionLambda> {
    // i is passed straight to TabStrip, together with the labels list.
    val tabStrip = TabStrip(
      context, list, i, CallbackAdapter(2, l)
    )
    return Pair2(
      tabStrip,
      ActionLambda(
        4,
        tabStrip
      )
    )
  }

  /**
   * Makes a compact button whose text and content description are both the label. z chooses the
   * Primary style, otherwise Secondary, and a click runs action a.
   */
  fun createButton(label: String, a: Action, z: Boolean): TextView {
    val ctx = context
    val textView = TextView(ctx)
    textView.text = label
    textView.contentDescription = label
    ThemedViews.applyDefaultStyledButton(
      textView,
      if (z) ButtonKind.Primary else ButtonKind.Secondary
    )
    textView.setOnClickListener(
      ViewClickListener(
        textView, a, 2
      )
    )
    // The default style is applied first, then the same kind is applied again with the COMPACT
    // size.
    ThemedViews.applyStyledButton(
      textView,
      if (z) ButtonKind.Primary else ButtonKind.Secondary,
      ButtonSize.COMPACT
    )
    // The button wraps its content and gets an 8dp end margin, which spaces buttons placed next to
    // each other in a row.
    val marginLayoutParams: ViewGroup.MarginLayoutParams = LinearLayout.LayoutParams(
      -2,
      -2
    )
    marginLayoutParams.setMarginEnd(toPixels(8))
    textView.layoutParams = marginLayoutParams
    return textView
  }

  companion object {
    /**
     * Assigned only inside getInstance's lock. It stays null until getInstance is first called.
     */
    @JvmField
    var instance: NotificationUi? = null

    /** Returns the single key that matches the package's only signature, or null. */
    @JvmStatic
    fun findSignature(info: PackageInfo, vararg keys: SignatureKey): SignatureKey? {
      // A null signature array skips the search and returns null.
      val signatures = info.signatures
      if (signatures != null) {
        // Any signature count other than one makes the method log a warning and return null,
        // before any key is compared.
        if (signatures.size != 1) {
          Log.w("GoogleSignatureVerifier", "Package has more than one signature.")
          return null
        }
        // Keys are compared with equals in the order given, and the first match is the one
        // returned.
        val candidate = SignatureBytes(signatures[0].toByteArray())
        for (i in keys.indices) {
          if (keys[i].equals(candidate)) {
            return keys[i]
          }
        }
      }
      return null
    }

    /**
     * Returns false for a null package or one with no signatures. When allowAll ends up true, any
     * known key may match; otherwise only KnownSignatures.keys[0] is accepted.
     */
    @JvmStatic
    fun isTrustedPackage(info: PackageInfo?, z: Boolean): Boolean {
      var allowAll = z
      val checked: PackageInfo?
      if (allowAll) {
        if (info == null) {
          checked = null
        } else {
          // Play Store and Play services only count with every key when installed as system apps.
          if ("com.android.vending" == info.packageName || "com.google.android.gms" == info.packageName) {
            val applicationInfo: ApplicationInfo? = info.applicationInfo
            // For those two packages, having either of the flag bits 0x81 set keeps allowAll true.
            // A null applicationInfo, or neither bit set, drops the check to the first key only.
            allowAll = !(applicationInfo == null || (applicationInfo.flags and 0x81) == 0)
          }
          checked = info
        }
      } else {
        checked = info
      }
      // For example, with z true and an ordinary package whose only signature equals any entry of
      // KnownSignatures.keys, this returns true.
      return info != null && checked!!.signatures != null &&
        (if (allowAll) findSignature(checked, *KnownSignatures.keys)
        else findSignature(checked, KnownSignatures.keys[0])) != null
    }

    /**
     * Builds a padded layout in the theme's primary color through the given instance.
     */
    @JvmStatic
    fun createLayout(ui: NotificationUi): LinearLayout {
      return ui.createPaddedLayout(
        DesignSettings.themeColors.primary
      )
    }

    /**
     * Creates the shared instance once, under a class-wide lock, and returns the existing one on
     * every later call.
     */
    @JvmStatic
    fun getInstance(context: Context): NotificationUi? {
      Preconditions.checkNotNull(context)
      synchronized(NotificationUi::class.java) {
        if (instance == null) {
          val shared = ContactCache.shared
          // ContactCache.appContext is recorded only the first time it is null. If it was already
          // set, the call logs a warning and keeps the old value.
          synchronized(ContactCache::class.java) {
            if (ContactCache.appContext == null) {
              ContactCache.appContext = context.applicationContext
            } else {
              Log.w("GoogleCertificates", "GoogleCertificates has been initialized already")
            }
          }
          // Mode 0 makes the shared instance hold the application context, not the caller's own
          // context.
          instance = NotificationUi(context, 0)
        }
      }
      return instance
    }

    /** What was saved, with its title. */
    @JvmStatic
    fun describeSave(outboxEntry: OutboxEntry): String {
      val title = outboxEntry.title
      // Joins the type label and the title, or (no title) when the title is blank, and limits the
      // result to 80 characters. For example, a note with an empty title gives the type label
      // followed by ": (no title)".
      val label = StringUtils.truncate(80, outboxEntry.resolveType().label + ": " + if (StringUtils.isBlank(
          title)) "(no title)" else title)
      return label
    }

    /**
     * Builds a bold link-colored label that runs action a when tapped. Its minimum height of 48dp
     * and its vertical padding give it a large enough touch area.
     */
    @JvmStatic
    fun createClickableLabel(ui: NotificationUi, label: String, a: Action): TextView {
      val color = DesignSettings.themeColors.link
      val ctx = ui.context
      val textView = TextView(ctx)
      textView.text = label
      TextStyles.setSnappedTextSize(textView, 13.0f)
      textView.setTextColor(color)
      textView.setTypeface(textView.typeface, 1)
      textView.setPadding(0, ui.toPixels(12), ui.toPixels(18), ui.toPixels(12))
      textView.minHeight = ui.toPixels(48)
      textView.gravity = Gravity.CENTER_VERTICAL
      textView.isClickable = true
      textView.contentDescription = label
      textView.setOnClickListener(ClickAction2(a, 1))
      return textView
    }

    /**
     * The id depends only on the entry id, so the saved and failure notifications for one entry
     * share it and replace each other. Entries whose strings hash the same would also collide.
     */
    @JvmStatic
    fun notificationId(outboxEntry: OutboxEntry): Int {
      return ("oqc_bg_" + outboxEntry.id).hashCode()
    }

    /**
     * Builds a createTag tag with the theme's highlight color as its background.
     */
    @JvmStatic
    fun createHighlightTag(ui: NotificationUi, s: String): TextView {
      return ui.createTag(DesignSettings.themeColors.highlight, s)
    }
  }
}
