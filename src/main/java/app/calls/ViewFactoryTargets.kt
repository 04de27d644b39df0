package app.calls

import android.view.View
import android.widget.TextView
import app.assist.state.CaptureController
import app.companies.CompanyPicker
import app.company.CompanyContext
import app.company.CompanyProfile
import app.ui.AssistantUi
import app.ui.CaptureFormPanel
import app.ui.SearchPage
import app.ui3.CompanyFilterView
import app.ui3.PanelDismisser
import app.ui3.TabStrip
import java.lang.ref.WeakReference

// Members the posted actions of ViewFactory2 read on classes that name them otherwise.

private var statusLine: WeakReference<TextView>? = null

/** The status line that shows the edge tab's state (ViewFactory2 11 refreshes it); null when none is shown. */
internal var AssistantUi.statusText: TextView?
    get() = statusLine?.get()
    set(value) { statusLine = value?.let { WeakReference(it) } }

/** Ends (or starts) the search's busy state: a finished search has its results and no status line. */
internal fun SearchPage.setLoading(loading: Boolean) {
    resultsLoaded = !loading
    if (!loading) setStatus("", false)
}

/** The filter shows only when there is more than one company to choose from. */
internal fun CompanyFilterView.evaluateVisibility() {
    visibility = if (items.size > 1) View.VISIBLE else View.GONE
}

/** Puts the indicator under the selected tab again, without a slide. */
internal fun TabStrip.Companion.refresh(strip: TabStrip) = strip.selectTab(strip.selectedIndex, false)

/** The picker has started on this capture and the user has not answered it yet. */
internal val CompanyPicker.active: Boolean get() = started && !answered

/** The account's companies are still being read. */
internal val CompanyPicker.loading: Boolean get() = CompanyContext.activeState?.profile == null

/** The capture panel the picker decides the company of. */
internal val CompanyPicker.host: CaptureFormPanel get() = feature.app

/** Mode 0 is the hint alone: the company row drawn again for the current company. */
internal fun CompanyPicker.setMode(mode: Int) {
    if (mode == 0) hintView.rebuild()
}

/** A sheet that is not shown counts as gone. */
internal val PanelDismisser?.visibility: Int get() = this?.panel?.visibility ?: View.GONE

/** The capture controller behind the panel. */
internal val CaptureFormPanel.controller: CaptureController get() = engine.controller

/** Publishes the capture's state again, so the form reads [fields] anew. */
internal fun CaptureController.reloadFields(fields: Set<String>) {
    if (fields.isNotEmpty()) refresh()
}

/** The company profile of the signed-in account, or null before it is read. */
internal fun CompanyContext.current(): CompanyProfile? = activeCompanies

/** The company the profile starts captures in. */
internal fun CompanyProfile.companyId(): Int = defaultId()
