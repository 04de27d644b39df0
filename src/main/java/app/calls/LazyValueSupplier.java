package app.calls;

import android.content.Context;
import outbox.AppContainer;

public final class LazyValueSupplier implements o5.a_2 {
    public final int kind;
    public final CallStorage source;

    public LazyValueSupplier(CallStorage callStorage, int i) {
        this.kind = i;
        this.source = callStorage;
    }

    @Override
    public final Object a() {
        int kind = this.kind;
        CallStorage callStorage = this.source;
        // Kind 0 reads the file store. Every other kind initialises AppContainer with the storage
        // context before asking for the database.
        switch (kind) {
            case 0:
                return callStorage.callFileStore.getSettings();
            default:
                Context appContext = AppContainer.appContext;
                AppContainer.init(callStorage.context);
                return AppContainer.getDatabase();
        }
    }
}
