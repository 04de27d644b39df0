/*
 * Task that reads one value from a rule editor: its priority for kind 0, or its suggest type for
 * any other kind.
 */
package app.ui;

import functions.Task;

public final class FieldGetter implements Task {
    public final int kind;
    public final RuleEditor source;

    public FieldGetter(RuleEditor source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object run() {
        switch (this.kind) {
            case 0:
                return this.source.getPriority();
            default:
                return this.source.getSuggestType();
        }
    }
}
