/*
 * Function0 run against a PanelDismisser. Kinds 0 and 1 both call its dismiss(). Any other kind
 * removes the backdrop and the panel from the host directly and then calls onDismiss.
 */
package app.ui3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DismissAction implements Function0<Unit> {
    public final int kind;
    public final PanelDismisser owner;

    public DismissAction(PanelDismisser panelDismisser, int kind) {
        this.kind = kind;
        this.owner = panelDismisser;
    }

    @Override
    public final Unit invoke() {
        switch (this.kind) {
            case 0:
                this.owner.dismiss();
                break;
            case 1:
                this.owner.dismiss();
                break;
            default:
                PanelDismisser panelDismisser = this.owner;
                // The backdrop is removed before the panel, and onDismiss runs only after both
                // removals, so the callback sees neither view in the host.
                panelDismisser.host.removeView(panelDismisser.backdrop);
                panelDismisser.host.removeView(panelDismisser.panel);
                panelDismisser.onDismiss.invoke();
                break;
        }
        return Unit.INSTANCE;
    }
}
