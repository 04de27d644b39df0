/*
 * Comparator whose ordering depends on mode. Mode 0 orders CtxRecord items by getOpen(). Any other
 * mode orders views so that those labelled as an update action come first.
 */
package overlay;

import android.view.View;
import android.widget.TextView;

import app.odoo.sync.CtxRecord;
import app.util.ComparableUtils;

import java.util.Comparator;
import java.util.Set;

public final class ViewTextComparator implements Comparator {

    public final int mode;

    public ViewTextComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                CtxRecord ctxRecord = (CtxRecord) obj;
                CtxRecord ctxRecord2 = (CtxRecord) obj2;
                // The arguments are swapped, which gives the reverse of compareNullable's order
                // for the getOpen values.
                return ComparableUtils.compareNullable(ctxRecord2.getOpen(), ctxRecord.getOpen());
            default:
                // Views labelled as an update action sort first
                View view = (View) obj;
                Set updateLabels = kotlin.collections.SetsKt.setOf(new String[]{"Update", "Update with this screen"});
                // A view that is not a TextView, or that has null text, gets a null string and so
                // ranks 1 like any other label.
                TextView textView = view instanceof TextView ? (TextView) view : null;
                CharSequence text;
                String string = (textView != null && (text = textView.getText()) != null) ? text.toString() : null;
                // Rank 0 needs an exact, case-sensitive match with one of the two labels: "Update"
                // ranks 0, while "update" or "Update now" ranks 1.
                Integer firstRank = !kotlin.collections.CollectionsKt.contains(updateLabels, string) ? 1 : 0;
                View view2 = (View) obj2;
                Set updateLabels2 = kotlin.collections.SetsKt.setOf(new String[]{"Update", "Update with this screen"});
                TextView textView2 = view2 instanceof TextView ? (TextView) view2 : null;
                String string2 = null;
                if (textView2 != null) {
                    CharSequence text2 = textView2.getText();
                    if (text2 != null) {
                        string2 = text2.toString();
                    }
                }
                // Only the ranks are compared, so views in the same group are not ordered by their
                // text.
                return ComparableUtils.compareNullable(firstRank, !kotlin.collections.CollectionsKt.contains(updateLabels2, string2) ? 1 : 0);
        }
    }
}
