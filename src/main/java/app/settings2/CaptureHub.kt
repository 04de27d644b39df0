package app.settings2

import android.content.Context
import app.activity.ActivityHolder
import app.calls.DispatchLambda
import app.calls.StartupTask
import app.company.CompanyContext
import app.dispatch.AppServices
import app.form.AppSettings
import app.menu.ErrorMessages
import app.sorting.RoleCatalog
import app.ui.ActionDispatcher5
import app.util.AppContextHolder
import com.synoria.capture.AppShortcuts
import app.menu2.MenuSnapshot
import app.menu2.ResultSink
import app.menu2.SnapshotCache
import app.menu2.SessionVersion
import app.capture.model.SessionManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object CaptureHub {
  @Volatile
  var stat: ShortcutRepository? = null

  @Volatile
  internal var stageRules: SnapshotCache? = null

  @Volatile
  var listener: (() -> Unit)? = null
  val scope = CoroutineScope(
    Job() +
        Dispatchers.Default
  )

  @Volatile
  var fileStore: AppServices? = null

  val initialized = AtomicBoolean(false)
  val lazyStore = lazy(ServiceFactory(0))
  val listeners = CopyOnWriteArrayList<() -> Unit>()

  @Synchronized
  fun init(ctx: Context) {
    // Runs once; @Synchronized makes concurrent first callers wait rather than build a second set.
    if (stat != null) return
    val appCtx = ctx.applicationContext

    if (AppContextHolder.context == null) {
      AppContextHolder.context = appCtx.applicationContext
    }
    // one supplier instance shared by the store, the cache and the repository
    val companyIdFactory = ServiceFactory(1)
    // Order matters: the store feeds the cache, and both feed the repository.
    @Suppress("UNCHECKED_CAST")
    fileStore = AppServices(
      File(appCtx.filesDir, "workspace"),
      companyIdFactory as () -> Int
    )
    stageRules = SnapshotCache(
      fileStore!!,
      ActionDispatcher5(
        27,
        companyIdFactory
      ), ::identity, ::serverVersion, RoleCatalog.RELEVANT_GROUPS
    )
    stat = ShortcutRepository(
      fileStore!!,
      ActionDispatcher5(28,
        stageRules!!
      ), ServiceFactory(2), ServiceFactory(3),
      companyIdFactory
    )
    ActivityHolder.instance = stat
    CompanyContext.valueProvider = ServiceFactory(4)
    // Drops the previous listener so a later init does not leave two registered.
    listener?.let { CompanyContext.listeners.remove(it) }

    @Suppress("UNCHECKED_CAST")
    listener = ActionDispatcher5(29, stat!!) as () -> Unit
    CompanyContext.listeners.add(listener!!)
    stageRules!!.listeners.add(
      DispatchLambda(
        stat!!,
        stageRules!!, appCtx, 16
      )
    )
    stat!!.listeners.add(StartupTask(appCtx, StartupTask.Mode.START_FOREGROUND_SERVICE).let { task -> { task(); Unit } })
  }

  /**
   * The run [initialized] guards, scheduled after the shortcuts changed: publishes them to the
   * launcher again. The flag is cleared first, so a change made meanwhile schedules another run.
   */
  fun createPreparer(ctx: Context) {
    initialized.set(false)
    AppShortcuts.refreshDynamic(ctx)
  }

  /**
   * Lazily initialises; throws if no application context was ever recorded.
   */
  fun getSession(): ShortcutRepository {
    return stat ?: run {
      val ctx = AppContextHolder.context
        ?: throw IllegalStateException("AppContext not initialised")
      init(ctx)
      stat!!
    }
  }

  /** The shortcut repository, read through [getSession]. */
  val session: ShortcutRepository @JvmName("currentSession") get() = getSession()

  internal fun getWorkspace(): SnapshotCache {
    return stageRules ?: run {
      val ctx = AppContextHolder.context
        ?: throw IllegalStateException("AppContext not initialised")
      init(ctx)
      stageRules!!
    }
  }
  /**
   * Any failure loading the snapshot yields null.
   */
  fun version(): MenuSnapshot? = runCatching {
    getWorkspace().loadSnapshot()
  }.getOrNull()

  /**
   * Errors from the staleness check are swallowed; a refresh starts only when stale.
   */
  fun refreshIfStale() {
    runCatching {
      if (getWorkspace().isStale()) {
        launch()
      }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun launch(
    z: Boolean = false,
    onProgress: ((String) -> Unit)? = ActionMapper(4) as (String) -> Unit,
    done: (ResultSink) -> Unit = ActionMapper(5) as (ResultSink) -> Unit
  ) {
    // Runs on Dispatchers.Default; the default callbacks do nothing.
    // The refresh runs forced when [z]; progress lines go to onProgress, the outcome to done.
    // Signed in first (when not yet), so the snapshot is keyed by the signed-in user the reads look up.
    scope.launch { runCatching { SessionManager.client().reconnect() }; done(getWorkspace().refresh(z) { line -> onProgress?.invoke(line as String) }) }
  }

  fun reset() {
    listener?.let { CompanyContext.listeners.remove(it) }
    listener = null
    stageRules?.snapshot = null
    // The workspace directory is deleted under the store's lock. The fields are then cleared, so
    // the next getSession re-runs init.
    fileStore?.let { store ->
      synchronized(store) {
        if ((store.first as File).exists()) {
          (store.first as File).deleteRecursively()
        }
      }
    }
    stat = null
    stageRules = null
    fileStore = null
    ActivityHolder.instance = null
  }
  /**
   * Gives "prefix|version", with version 0 if settings cannot be read, for example "p|0". An empty
   * prefix gives an empty string.
   */
  fun identity(): String =
    ErrorMessages.identityPrefix()
      .takeIf { it.isNotEmpty() }
      ?.let { "$it|${runCatching { AppSettings.settings.companyId }.getOrNull() ?: 0}" }
      ?: ""

  /** The connected server's version, which the menu read needs; EMPTY when it cannot be read. */
  internal fun serverVersion(): SessionVersion = runCatching {
    SessionManager.client().let { SessionVersion(it.versionCode, it.serverVersion) }
  }.getOrDefault(SessionVersion.EMPTY)
}
