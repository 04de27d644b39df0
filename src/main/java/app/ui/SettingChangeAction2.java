package app.ui;

import app.calls.StateTransform2;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * SettingChangeAction's int modes 0, 7 and 8 (nothing builds SettingChangeAction; the settings
 * fields their StateTransform2 kinds write, retention days and attachment min/max, exist nowhere),
 * moved here unchanged.
 */
public final class SettingChangeAction2 implements Function1 {
    public final int mode;
    public final PayloadHolder owner;

    public SettingChangeAction2(final PayloadHolder owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(final Object o) {
        switch (this.mode) {
            case 8: {
                this.owner.applyValidation(null, new StateTransform2((int)o, 10));
                break;
            }
            case 7: {
                this.owner.applyValidation(null, new StateTransform2((int)o, 8));
                break;
            }
            case 0: {
                this.owner.applyValidation(null, new StateTransform2((int)o, 3));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
