package f;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * A cascading menu popup: g_3 the handler its delayed hover callbacks are posted on, i the menus
 * open in the cascade, outermost first.
 */
public final class h_2 {
    public final Handler g_3;
    public final List<g_2> i = new ArrayList<>();

    public h_2(Handler handler) {
        this.g_3 = handler;
    }
}
