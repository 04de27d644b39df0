/*
 * Click listener with two modes, chosen by the constructor that built it; both modes reuse the
 * same generic fields. Mode 0 toggles a record's selection in an existing-records view and
 * re-renders that view. Mode 1 applies a choice from a company filter popup: it checks every
 * company or narrows the selection to one. It then swaps in the new list, updates the summary,
 * notifies the listener, dismisses the popup and posts a follow-up through the text view.
 */
package overlay;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.calls.DispatchRunnable2;
import app.odoo.sync.CtxRecord;
import app.ui3.CompanyFilterView;
import app.ui3.CompanyItem;
import app.util.HapticFeedback;

import java.util.ArrayList;
import java.util.Iterator;

public final class ClickHandler implements View.OnClickListener {

    public final boolean checked;

    public final LinearLayout container;

    public final int mode;

    public final Object source;

    public final Object target;

    /**
     * Mode 0 constructor. checked must say whether ctxRecord is already the selected record,
     * because onClick clears the selection in that case.
     */
    public ClickHandler(LinearLayout linearLayout, ExistingRecordsView existingRecordsView, boolean z, CtxRecord ctxRecord) {
        this.mode = 0;
        this.container = linearLayout;
        this.target = existingRecordsView;
        this.checked = z;
        this.source = ctxRecord;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ExistingRecordsView existingRecordsView = (ExistingRecordsView) this.target;
                CtxRecord ctxRecord = (CtxRecord) this.source;
                HapticFeedback.performTickHaptic(this.container);
                // Clicking the selected record leaves nothing selected; clicking any other record
                // selects that record instead.
                existingRecordsView.selectedRecord = this.checked ? null : ctxRecord;
                existingRecordsView.render();
                break;
            default:
                // Each field holds a different type per mode, so these casts depend on the mode 1
                // constructor having stored a filter view, a popup and a text view.
                CompanyFilterView companyFilterView = (CompanyFilterView) this.container;
                PopupWindow popupWindow = (PopupWindow) this.target;
                TextView textView = (TextView) this.source;
                boolean z = this.checked;
                ArrayList arrayList;
                if (!z) {
                    // Keep only the first checked company (or the first one) selected
                    Object obj;
                    Iterator it2 = companyFilterView.items.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            obj = null;
                            break;
                        } else {
                            obj = it2.next();
                            if (((CompanyItem) obj).checked) {
                                break;
                            }
                        }
                    }
                    CompanyItem companyItem = (CompanyItem) obj;
                    Long lValueOf = companyItem != null ? Long.valueOf(companyItem.id) : null;
                    // If no company is checked, the id falls back to the first company's id; an
                    // empty list leaves the id null.
                    if (lValueOf == null) {
                        CompanyItem companyItem2 = (CompanyItem) kotlin.collections.CollectionsKt.firstOrNull(companyFilterView.items);
                        lValueOf = companyItem2 != null ? Long.valueOf(companyItem2.id) : null;
                    }
                    Iterable iterable = companyFilterView.items;
                    ArrayList arrayList2 = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
                    for (CompanyItem companyItem3 : (Iterable<CompanyItem>) iterable) {
                        // Example: A unchecked, B and C checked gives B's id, so only B is checked
                        // in the new list. A null id unchecks every item.
                        arrayList2.add(CompanyItem.withChecked(companyItem3, lValueOf != null && companyItem3.id == lValueOf.longValue()));
                    }
                    arrayList = arrayList2;
                } else {
                    // With checked true, every company is marked checked whatever its current
                    // state.
                    Iterable iterable2 = companyFilterView.items;
                    ArrayList arrayList3 = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable2, 10));
                    for (CompanyItem companyItem4 : (Iterable<CompanyItem>) iterable2) {
                        arrayList3.add(CompanyItem.withChecked(companyItem4, true));
                    }
                    arrayList = arrayList3;
                }
                companyFilterView.items = arrayList;
                companyFilterView.updateSummary();
                companyFilterView.listener.invoke(arrayList);
                popupWindow.dismiss();
                // Posting through the text view queues the follow-up on the UI thread, where it
                // runs after this click handling and the dismissal.
                textView.post(new DispatchRunnable2(23, companyFilterView));
                break;
        }
    }

    /**
     * Mode 1 constructor: container holds the filter view, target holds the popup and source holds
     * the text view.
     */
    public ClickHandler(boolean z, CompanyFilterView companyFilterView, PopupWindow popupWindow, TextView textView) {
        this.mode = 1;
        this.checked = z;
        this.container = companyFilterView;
        this.target = popupWindow;
        this.source = textView;
    }
}
