/*
 * Handles editor actions from text fields in three modes. Mode 0 saves the phone number on the
 * number entry activity. Mode 1 starts a search, but only for the IME search action. Any other
 * mode treats target as a Context, clears the field's focus and hides the soft keyboard.
 */
package app.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.synoria.capture.ui.NumberEntryActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int mode;
    public final Object target;

    public EditorActionHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        int mode = this.mode;
        Object scope = this.target;
        boolean z = false;
        if (mode != 0) {
            if (mode == 1) {
                // 3 is the IME search action.
                if (i == 3) {
                    ((SearchPage) scope).startSearch(true);
                    z = true;
                }
                // Returning false for any action other than search leaves the event unconsumed, so
                // the text view applies its default handling.
                return z;
            }
            // For modes other than 0 and 1, target must be a Context, and the action is always
            // consumed.
            Context context = (Context) scope;
            textView.clearFocus();
            // The keyboard is hidden only if the service comes back as an InputMethodManager;
            // otherwise only the focus is cleared.
            Object systemService = context.getSystemService("input_method");
            InputMethodManager inputMethodManager =
                    systemService instanceof InputMethodManager ? (InputMethodManager) systemService
                            : null;
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            }
            return true;
        }
        NumberEntryActivity numberEntryActivity = (NumberEntryActivity) scope;
        int flags = NumberEntryActivity.flags;
        numberEntryActivity.savePhoneNumber();
        return true;
    }
}
