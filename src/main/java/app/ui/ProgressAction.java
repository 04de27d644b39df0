/*
 * Stops or starts the attach controller's scanner: mode 0 stops it, while mode 1 and every other
 * value start it.
 */
package app.ui;

public final class ProgressAction implements o5.a_2 {
    public final int mode;
    public final AttachController host;

    public ProgressAction(AttachController attachController, int i) {
        this.mode = i;
        this.host = attachController;
    }

    @Override
    public final Object a() {
        int i = this.mode;
        if (i == 0) {
            this.host.scanner.stop();
        } else if (i != 1) {
            this.host.scanner.start();
        } else {
            this.host.scanner.start();
        }
        return kotlin.Unit.INSTANCE;
    }
}
