/*
 * Wraps a context and a navigator into a parameterless callback for the permission prompt. The
 * static CallOverlayManager method performs the launch, and the navigator steps back only
 * afterwards.
 */
package app.calls;

import android.content.Context;

import app.ui.Navigator;

/**
 * Every classId runs the same steps. It opens the permission activity, then calls
 * navigator.back(), and returns kotlin.Unit.INSTANCE.
 */
public final class ActionSupplier implements o5.a_2 {
    /**
     * Chooses the switch branch in a(). Any int is accepted, and values other than 0 and 1 take
     * the default branch.
     */
    public final int classId;
    public final Context context;
    public final Navigator navigator;

    public ActionSupplier(Context context, Navigator navigator, int i) {
        this.classId = i;
        this.context = context;
        this.navigator = navigator;
    }

    @Override
    public final Object a() {
        switch (this.classId) {
            case 0: {
                Object unit = kotlin.Unit.INSTANCE;
                CallOverlayManager launcher = CallOverlayManager.INSTANCE;
                // openPermissionActivity is static, so the INSTANCE read just above does not take
                // part in the launch. The context stored here is the one used.
                CallOverlayManager.openPermissionActivity(this.context);
                // back() runs only after the launch call returns, so an exception thrown by the
                // launch leaves the navigator where it was.
                this.navigator.back();
                return unit;
            }
            case 1: {
                Object unit2 = kotlin.Unit.INSTANCE;
                CallOverlayManager launcher = CallOverlayManager.INSTANCE;
                CallOverlayManager.openPermissionActivity(this.context);
                this.navigator.back();
                return unit2;
            }
            default: {
                Object unit3 = kotlin.Unit.INSTANCE;
                CallOverlayManager launcher = CallOverlayManager.INSTANCE;
                CallOverlayManager.openPermissionActivity(this.context);
                this.navigator.back();
                return unit3;
            }
        }
    }
}
