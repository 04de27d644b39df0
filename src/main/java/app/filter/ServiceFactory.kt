/*
 * Implements a zero-argument function whose result depends only on the integer code given at
 * construction. invoke switches on that code and does one of several things: it reads a current
 * value (the time, the company id, the cached My day counts or the scoped connection key),
 * refreshes the insights store, or builds a new screen, state, executor or list of folder
 * references. The factory keeps no state of its own between calls.
 */
package app.filter

import android.net.Uri
import android.provider.DocumentsContract
import app.calls.CallsScreen
import app.calls.NamedThreadFactory
import app.calls.SimAction
import app.capture.model.SessionManager
import app.company.CompanyContext
import app.media.AttachVault
import app.velmelor.ActivityRepository
import app.media.KindedRef
import app.menu.ErrorMessages
import app.ui.LeadQueuePage
import app.ui.MyDayPage
import app.ui.OdooAccountPage
import app.ui.PlanScreen
import app.ui.PlanTab
import app.ui.SettingsPage
import app.ui.SettingsState
import app.ui.TodaySummary
import outbox.AppContainer
import java.util.concurrent.Executors

/** Набор фабрик значений, выбираемых по номеру [dummy]. */
class ServiceFactory(@JvmField val dummy: Int) : () -> Any? {
  companion object {
    /** The current connection's key, the one My day's cache is kept under ([app.ui.ServiceFactory.connKey]). */
    @JvmStatic
    fun connKey(): String = app.ui.ServiceFactory.connKey()
  }

  /**
   * A code outside 0..28, including a negative one, goes to the else branch and yields the scoped
   * connection key instead of an error.
   */
  override fun invoke(): Any? {
    return when (dummy){
      0 -> {
        System.currentTimeMillis()
      }
      1 -> {
        CompanyContext.getCompanyId()
      }
      2 -> {
        // A failure during refresh is swallowed and the branch returns Unit either way, so the
        // caller cannot tell whether the store was refreshed.
        runCatching {
          InsightsManager.store.refresh()
        }
        Unit
      }
      3 -> {
        runCatching {
          // clear runs before refresh. If clear throws, refresh is skipped, and both failures are
          // swallowed.
          InsightsManager.store.clear()
          InsightsManager.store.refresh()
        }
        Unit
      }
      4 -> {
        SimAction(0)
      }
      5 -> {

        // If the settings cannot be read or the session is not connected, summary stays null and
        // the branch returns null instead of a TodaySummary.
        val status = runCatching {
          SessionManager.fallbackInstance.getSettings()
        }.getOrNull()
        val summary = if (status != null && status.connected)
          runCatching {
            AppContainer.appContext
            // The key joins the base URL, the database and the login with '|': base B, db D and
            // login L give "B|D|L". Unlike the else branch, it is not passed through
            // CompanyContext.scopedKey.
            val key = "${status.baseUrl}|${status.db}|${status.login}"
            (AppContainer.myDayStoreLazy.value as ActivityRepository).readCache(key)
          }.getOrNull()
        else null
        // Only the sizes of the primary and secondary item lists are kept.
        if (summary != null) TodaySummary(summary.primaryItems.size, summary.secondaryItems.size) else null
      }
      6 -> {
        LeadQueuePage()
      }
      7 -> {
        MyDayPage()
      }
      8 -> {
        PlanScreen()
      }
      9 -> {
        SettingsPage()
      }
      10 -> {
        SettingsPage()
      }
      11 -> {
        SettingsState(1)
      }
      12 -> {
        SettingsPage()
      }
      13 -> {
        SettingsState(1)
      }
      14 -> {
        SettingsState(1)
      }
      15 -> {
        SettingsPage()
      }
      16 -> {
        SettingsState(1)
      }
      17 -> {
        SettingsPage()
      }
      18 -> {
        SettingsState(1)
      }
      19 -> {
        PlanScreen()
      }
      20 -> {
        PlanScreen(tab = PlanTab.GOOGLE)
      }
      21 -> {
        SimAction(0)
      }
      22 -> {
        CallsScreen()
      }
      23 -> {
        OdooAccountPage()
      }
      24 -> {
        ErrorMessages.load()
      }
      25 -> {
        SessionManager.fallbackInstance.clearCookies()
      }
      26 -> {
        // Each call creates a new executor. The caller owns it and must shut it down to release
        // its thread.
        Executors.newSingleThreadExecutor()
      }
      27 -> {
        Executors.newSingleThreadExecutor(NamedThreadFactory(4))
      }
      28 -> {
        // If a stored folder URI is not a tree URI, getTreeDocumentId throws. Nothing here catches
        // that, so one such entry fails the whole list.
        AttachVault.store.folders().map {
          val uri = Uri.parse(it.uri)
          // URI документа корня выбранного дерева
          val documentUri = DocumentsContract.buildDocumentUriUsingTree(uri,
            DocumentsContract.getTreeDocumentId(uri)).toString()
          KindedRef(it.label, it.kind, documentUri)
        }
      }
      else -> {

        // If the settings cannot be read, the empty string is used as the key and is still passed
        // to scopedKey.
        val key = runCatching {
          SessionManager.fallbackInstance.getSettings().let { "${it.baseUrl}|${it.db}|${it.login}" }
        }.getOrDefault("")
        CompanyContext.scopedKey(key)
      }
    }
  }
}
