package app.ui;

import app.capture.model.ModelInfo;

public final class OpenAppAction implements o5.a_2 {
    public final int kind; // 0 open an app, else the model's description
    public final TaskReminderSection owner;
    public OpenAppAction(TaskReminderSection o, int k) { this.owner = o; this.kind = k; }
    @Override public final Object a() {
        // Kind 0 returns kotlin.Unit.INSTANCE. Every other kind returns the model's description, or null when
        // no model is set.
        if (kind == 0) {
            owner.getPresenter().openApp(new MappingFunction(14));
            return kotlin.Unit.INSTANCE;
        }
        ModelInfo ui = owner.getTask();
        return ui != null ? ui.description : null;
    }
}
