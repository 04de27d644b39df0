package androidx.fragment.app;

/**
 * A menu provider the toolbar asks in turn: a.o() is true when it handled the item, a.s() prepares it.
 */
public final class u_2 {
    public final Handler a;

    public u_2(Handler handler) {
        this.a = handler;
    }

    public interface Handler {
        boolean o();

        /** The menu is about to show: the provider prepares its items. */
        void s();
    }
}
