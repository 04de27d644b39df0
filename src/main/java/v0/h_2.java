package v0;

import android.content.Context;

import app.runtime.OdooHelper;
import app.runtime.RuntimeHolder;

/**
 * The transport runtime under the names TransportLogger uses: b(context) = RuntimeHolder.init,
 * a() = the runtime, c(destination) = its transport factory for the destination.
 */
public final class h_2 {
    private final RuntimeHolder runtime;

    private h_2(RuntimeHolder runtime) {
        this.runtime = runtime;
    }

    public static void b(Context context) {
        RuntimeHolder.init(context);
    }

    public static h_2 a() {
        return new h_2(RuntimeHolder.instance());
    }

    public OdooHelper c(t0.Formats destination) {
        return runtime.createHelper(destination);
    }
}
