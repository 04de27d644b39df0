package app.ui3;

import error.Unit;
import functions.Task;

public final class DismissAction implements Task {
    public final int kind;
    public final PanelDismisser owner;

    public DismissAction(PanelDismisser panelDismisser, int kind) {
        this.kind = kind;
        this.owner = panelDismisser;
    }

    @Override // functions.Task
    public final Object a() {
        // Kinds 0 and 1 both call dismiss. Other kinds remove the backdrop, then the panel, and
        // only then run onDismiss, so the callback sees both views gone.
        switch (this.kind) {
            case 0:
                this.owner.dismiss();
                break;
            case 1:
                this.owner.dismiss();
                break;
            default:
                PanelDismisser panelDismisser = this.owner;
                panelDismisser.host.removeView(panelDismisser.backdrop);
                panelDismisser.host.removeView(panelDismisser.panel);
                panelDismisser.onDismiss.a();
                break;
        }
        return Unit.INSTANCE;
    }
}
