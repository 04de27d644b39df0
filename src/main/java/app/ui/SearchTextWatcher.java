/*
 * Text watcher that passes the text of each finished edit to a callback. It skips the callback
 * while the owning panel's updating flag is set, so the panel can change the text itself without
 * triggering it.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import kotlin.jvm.functions.Function1;

public final class SearchTextWatcher implements TextWatcher {
    public final GoogleTasksPanel owner;
    public final Function1 callback;

    public SearchTextWatcher(GoogleTasksPanel owner, Function1 callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        if (!this.owner.updating) {
            String text = null;
            // A null Editable is passed on as an empty string, so the callback never receives
            // null.
            if (s != null) {
                text = s.toString();
            }
            if (text == null) {
                text = "";
            }
            this.callback.invoke(text);
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
