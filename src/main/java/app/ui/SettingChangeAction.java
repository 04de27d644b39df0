/*
 * Turns a changed setting value into an update object and passes it to the PageRunner's
 * applyValidation with a null first argument. The mode fixes both the update class and its code.
 * Some modes read the value as a boolean and build a SettingsUpdater; the others read it as an int
 * and build a StateTransform.
 */
package app.ui;

import app.calls.SettingsUpdater;
import app.calls.StateTransform;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class SettingChangeAction implements Function1 {
    public final int mode;
    public final PageRunner owner;

    public SettingChangeAction(final PageRunner owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke(final Object o) {
        // Mode 0 gives StateTransform 3, 6 gives 9, 7 gives 8 and 8 gives 10. Modes 1 to 5 give
        // SettingsUpdater 24, 26, 27, 23 and 25, and any other mode gives SettingsUpdater 28.
        switch (this.mode) {
            default: {
                // The casts unbox, so a value of the wrong type throws ClassCastException and a
                // null value throws NullPointerException.
                this.owner.applyValidation(null, new SettingsUpdater(28, (boolean)o));
                break;
            }
            case 8: {
                this.owner.applyValidation(null, new StateTransform((int)o, 10));
                break;
            }
            case 7: {
                this.owner.applyValidation(null, new StateTransform((int)o, 8));
                break;
            }
            case 6: {
                this.owner.applyValidation(null, new StateTransform((int)o, 9));
                break;
            }
            case 5: {
                this.owner.applyValidation(null, new SettingsUpdater(25, (boolean)o));
                break;
            }
            case 4: {
                this.owner.applyValidation(null, new SettingsUpdater(23, (boolean)o));
                break;
            }
            case 3: {
                this.owner.applyValidation(null, new SettingsUpdater(27, (boolean)o));
                break;
            }
            case 2: {
                this.owner.applyValidation(null, new SettingsUpdater(26, (boolean)o));
                break;
            }
            case 1: {
                this.owner.applyValidation(null, new SettingsUpdater(24, (boolean)o));
                break;
            }
            case 0: {
                this.owner.applyValidation(null, new StateTransform((int)o, 3));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
