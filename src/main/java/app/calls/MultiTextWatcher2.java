package app.calls;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.SearchView;

/**
 * MultiTextWatcher's classId 1 (a SearchView's query watcher; no caller builds it), moved here
 * unchanged: only onTextChanged acts.
 */
public final class MultiTextWatcher2 implements TextWatcher {
    public final Object target;

    public MultiTextWatcher2(Object obj) {
        this.target = obj;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        SearchView searchView = (SearchView) this.target;
        // The assignment stores the current query text in W before testing it for
        // emptiness.
        boolean empty = TextUtils.isEmpty(searchView.W = searchView.q.getText());
        searchView.u(!empty);
        boolean enabled = searchView.V;
        int visibility = 8;
        // v is hidden and x_3 shown only when V is true, O is false and the query is
        // empty. Otherwise x_3 is set to 8.
        if (enabled && !searchView.O && empty) {
            searchView.v.setVisibility(8);
            visibility = 0;
        }
        searchView.x_3.setVisibility(visibility);
        searchView.q();
        searchView.t();
        charSequence.toString();
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }
}
