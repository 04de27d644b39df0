/*
 * A screen: it builds its view from a Navigator, gives a title, and has empty show and hide hooks.
 */
package app.ui;

import android.view.View;

public abstract class Page {
    public abstract View build(final Navigator p0);

    public abstract String getTitle();

    public void onHide() {
    }

    public void onShow() {
    }
}
