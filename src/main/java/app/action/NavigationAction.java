/*
 * Runs one navigator move chosen by the int: 1 opens a CallsScreen, 2 opens a TabScreen, and 0, 3
 * or any other value go back. It returns kotlin.Unit in every case.
 */
package app.action;

import app.calls.CallsScreen;
import app.ui.Navigator;
import app.ui.TabScreen;

public final class NavigationAction implements o5.a_2 {
    public final int mode;
    public final Navigator navigator;

    public NavigationAction(Navigator navigator, int i) {
        this.mode = i;
        this.navigator = navigator;
    }

    @Override
    public final Object a() {
        switch (this.mode) {
            case 0:
                // Modes 0, 3 and the default branch do the same back step, so an unknown mode
                // falls back to going back.
                this.navigator.back();
                break;
            case 1:
                Navigator navigator = this.navigator;
                // The reply editor is built with a null reply id (a new reply); mode 2 opens the
                // tab screen with 1.
                navigator.navigateTo(new CallsScreen((String) null));
                break;
            case 2:
                this.navigator.navigateTo(new TabScreen(1));
                break;
            case 3:
                this.navigator.back();
                break;
            default:
                this.navigator.back();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
