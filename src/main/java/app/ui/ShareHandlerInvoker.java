/*
 * Task that passes its Navigator to the ReceiverHandler's handle method and returns Unit; both
 * kinds behave the same, and nothing from handle is returned.
 */
package app.ui;

import kotlin.Unit;
import lambdas.Task;

public final class ShareHandlerInvoker implements Task {
    public final int kind;
    public final ReceiverHandler handler;
    public final Navigator data;

    public ShareHandlerInvoker(ReceiverHandler handler, Navigator data, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.data = data;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                this.handler.handle(this.data);
                return Unit.INSTANCE;
            default:
                this.handler.handle(this.data);
                return Unit.INSTANCE;
        }
    }
}
