package androidx.fragment.app;

/**
 * A fragment host activity: e its fragments' controller, which M() tells that the state may change
 * again.
 */
public class o_2 {
    public final Controller e;

    public o_2(Controller controller) {
        this.e = controller;
    }

    public interface Controller {
        void M();
    }
}
