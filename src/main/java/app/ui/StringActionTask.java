/*
 * Task that asks the setup screen to request the permission named by the item's key. Both branches
 * do the same thing, so kind only tells instances apart.
 */
package app.ui;

import kotlin.Unit;
import functions.Task;

public final class StringActionTask implements Task {
    public final int kind;
    public final SetupScreen owner;
    public final PermissionItem item;

    /**
     * Any int is accepted as kind; every value other than 0 takes the default branch, which acts
     * the same as kind 0.
     */
    public StringActionTask(SetupScreen owner, PermissionItem item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final Object run() {
        switch (this.kind) {
            case 0: {
                SetupScreen owner = this.owner;
                String permission = this.item.key;
                owner.requestPermission(permission);
                break;
            }
            default: {
                SetupScreen owner = this.owner;
                String permission = this.item.key;
                owner.requestPermission(permission);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
