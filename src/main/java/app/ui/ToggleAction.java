/*
 * Zero-argument action on an AssistSettingsPage that returns Unit. Variant 0 calls
 * importRules(true), and every other variant calls importRules(false).
 */
package app.ui;

import kotlin.Unit;
import o5.a_2;

public final class ToggleAction implements a_2 {
    public final int variant;
    public final AssistSettingsPage target;

    public ToggleAction(AssistSettingsPage assistSettingsPage, int i) {
        this.variant = i;
        this.target = assistSettingsPage;
    }

    @Override
    public final Object a() {
      switch (this.variant) {
            case 0:
                this.target.importRules(true);
                break;
            default:
                this.target.importRules(false);
                break;
        }
        return Unit.INSTANCE;
    }
}
