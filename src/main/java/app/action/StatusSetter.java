/*
 * Forwards a switch value to PanelScreen.setNotificationsEnabled for one DigestKind picked by the
 * int: 0 is stale, 1 morning, 2 evening, and 3 or any other value weekly. The argument must be a
 * Boolean, so anything else fails the cast and null fails unboxing.
 */
package app.action;

import app.activity2.DigestKind;
import overlay.PanelScreen;

public final class StatusSetter implements o5.l_2 {
    public final int walk;
    public final PanelScreen visibility;

    public StatusSetter(PanelScreen panelScreen, int i) {
        this.walk = i;
        this.visibility = panelScreen;
    }

    @Override
    public final Object e(Object obj) {
        switch (this.walk) {
            case 0:
                boolean it = ((Boolean) obj).booleanValue();
                this.visibility.setNotificationsEnabled(DigestKind.STALE, it);
                return kotlin.Unit.INSTANCE;
            case 1:
                boolean it2 = ((Boolean) obj).booleanValue();
                this.visibility.setNotificationsEnabled(DigestKind.MORNING, it2);
                return kotlin.Unit.INSTANCE;
            case 2:
                boolean it3 = ((Boolean) obj).booleanValue();
                this.visibility.setNotificationsEnabled(DigestKind.EVENING, it3);
                return kotlin.Unit.INSTANCE;
            // Because default catches every other int, a mode of 4 or -1 still sets the weekly
            // digest.
            default:
                boolean it4 = ((Boolean) obj).booleanValue();
                this.visibility.setNotificationsEnabled(DigestKind.WEEKLY, it4);
                return kotlin.Unit.INSTANCE;
        }
    }
}
