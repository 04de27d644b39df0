/*
 * Moves one entry of the settings page's list up or down by swapping it with its neighbour, then
 * hands the new list and a short message to showImportResult.
 */
package app.ui;

import common.CollectionUtils;
import app.functional.Task;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MoveItemTask implements Task {
    public final int kind;
    public final AssistSettingsPage owner;
    public final int position;

    public MoveItemTask(final AssistSettingsPage owner, final int position, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            default: {
                final ArrayList copyList = CollectionUtils.copyList((List)this.owner.value);
                // position + 1 must be below the list size, or Collections.swap throws; for [A, B,
                // C] at position 1 the result is [A, C, B].
                Collections.swap(copyList, this.position, this.position + 1);
                this.owner.showImportResult("Moved down.", copyList);
                break;
            }
            case 0: {
                final ArrayList copyList2 = CollectionUtils.copyList((List)this.owner.value);
                // position must be at least 1; at position 0 the index is -1 and the swap throws.
                Collections.swap(copyList2, this.position, this.position - 1);
                this.owner.showImportResult("Moved up.", copyList2);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
