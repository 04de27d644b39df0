package app.ui2

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.calls.CaptureController
import app.util.Preconditions
import app.dispatch.AppServices
import app.dispatch.FormController
import app.dispatch.SyncHelperFactory
import app.runtime.ComponentBundle
import app.runtime.ComponentFactory
import app.runtime.RuntimeModule
import app.stub.CctBackend
import app.ui.PayloadHolder
import base.ContextHolder
import app.ui.ConfigSource
import inject.CachedProvider
import app.dispatch.OdooSyncHelper
import android.util.Log

/**
 * NotificationUi members that no caller reaches, moved here unchanged: the runtime wiring
 * (buildComponent) and the package signature checks with the shared instance (getInstance).
 */
internal object NotificationUi2 {
  /** Wires the runtime's providers together; the context must be set first. */
  fun buildComponent(): ComponentBundle {
    // Every provider below needs the ContextHolder built from context.
    if (!this::context.isInitialized) throw IllegalStateException(
      Context::class.java.canonicalName + " must be set"
    )
    val context = context
    val builder = ComponentBundle()
    builder.runtime = CachedProvider.wrap(RuntimeModule.instance)
    val contextHolder = ContextHolder(context)
    builder.contextHolder = contextHolder
    val backendFactory = CctBackend(2, contextHolder)
    builder.backend = CachedProvider.wrap(
      PayloadHolder(contextHolder, 29, backendFactory)
    )
    val syncHelper = OdooSyncHelper(builder.contextHolder)
    // This one provider is passed as sync helper, guard and scheduler input, so those roles all
    // resolve through the same instance.
    val provider1 =
      CachedProvider.wrap(
        SyncHelperFactory(7, syncHelper)
      )
    builder.syncHelper = provider1
    val configSource = ConfigSource(9)
    val holder = builder.contextHolder
    val scheduler = ComponentFactory(holder, provider1, configSource, 8)
    val runtime = builder.runtime
    val backend = builder.backend
    val captureController = CaptureController(runtime, backend, scheduler, provider1, provider1, 9)
    val formController = FormController()
    formController.contextHolder = holder
    formController.backend = backend
    formController.syncHelper = provider1
    formController.scheduler = scheduler
    formController.runtime = runtime
    formController.guard = provider1
    val appServices = AppServices(runtime, provider1, scheduler, provider1)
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

    /** Returns the single key that matches the package's only signature, or null. */
    @JvmStatic
    fun findSignature(info: PackageInfo, vararg keys: SignatureKey): SignatureKey? {
      val signatures = info.signatures
      if (signatures != null) {
        // Exactly one signature is required. An empty array also returns null here, even though
        // the log only mentions more than one.
        if (signatures.size != 1) {
          Log.w("GoogleSignatureVerifier", "Package has more than one signature.")
          return null
        }
        val candidate = SignatureBytes(info.signatures[0].toByteArray())
        // Keys are tried in argument order, and the first equal one is returned.
        for (i in keys.indices) {
          if (keys[i].equals(candidate)) {
            return keys[i]
          }
        }
      }
      return null
    }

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
            // Flags 0x81 are FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP. A sideloaded copy of these
            // packages falls back to the first key only.
            allowAll = !(applicationInfo == null || (applicationInfo.flags and 0x81) == 0)
          }
          checked = info
        }
      } else {
        checked = info
      }
      // The null check on info runs first, so the !! never throws: checked equals info whenever
      // info is non-null.
      return info != null && checked!!.signatures != null &&
        (if (allowAll) findSignature(checked, *KnownSignatures.keys)
        else findSignature(checked, KnownSignatures.keys[0])) != null
    }

    @JvmStatic
    fun getInstance(context: Context): NotificationUi? {
      Preconditions.checkNotNull(context)
      // The first caller fixes the instance. Later contexts are ignored.
      synchronized(NotificationUi::class.java) {
        if (instance == null) {
          val shared = ContactCache.shared
          synchronized(ContactCache::class.java) {
            // appContext is set only once. A second initialization logs a warning and keeps the
            // first value.
            if (ContactCache.appContext == null) {
              ContactCache.appContext = context.applicationContext
            } else {
              Log.w("GoogleCertificates", "GoogleCertificates has been initialized already")
            }
          }
          // Mode 0 stores the application context, so this long-lived instance holds no Activity.
          instance = NotificationUi(context, 0)
        }
      }
      return instance
    }

}
