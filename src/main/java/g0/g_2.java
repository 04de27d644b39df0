package g0;

import android.widget.TextView;

/**
 * The text view a helper works on.
 */
public final class g_2 {
    public final TextView a;

    public g_2(TextView view) {
        this.a = view;
    }
}
