package app.ui;

import app.dispatch.PendingDraft;

    // Applies and clears the pending draft, or clears the form and shows it again.
    public final class PendingTaskRunner implements o5.a_2 {
        public final int kind; // 0 apply the pending draft, else clear the form
        public final OptionsBlock owner;
        public PendingTaskRunner(OptionsBlock o, int k) { this.owner = o; this.kind = k; }
        @Override public final Object a() {
            switch (kind) {
                case 0: {
                    // The null check makes a repeat run a no-op. The draft is cleared only after
                    // applyPending returns, so if it throws, the draft stays pending.
                    final PendingDraft field = (PendingDraft) owner.pendingDraft;
                    if (field != null) {
                        owner.applyPending(field);
                        owner.pendingDraft = null;
                    }
                    return kotlin.Unit.INSTANCE;
                }
                default:
                    // showForm must run after form is set to null.
                    owner.form = null;
                    owner.showForm();
                    return kotlin.Unit.INSTANCE;
            }
        }
            }
