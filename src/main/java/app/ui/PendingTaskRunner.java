package app.ui;

import state.ActivityDraftHolder;

    // Applies and clears the pending draft, or clears the form and shows it again.
    public final class PendingTaskRunner implements kotlin.jvm.functions.Function0<kotlin.Unit> {
        public final int kind; // 0 apply the pending draft, else clear the form
        public final FollowUpController owner;
        public PendingTaskRunner(FollowUpController o, int k) { this.owner = o; this.kind = k; }
        @Override public final kotlin.Unit invoke() {
            switch (kind) {
                case 0: {
                    // The null check makes a repeat run a no-op. The draft is cleared only after
                    // applyPending returns, so if it throws, the draft stays pending.
                    final ActivityDraftHolder field = (ActivityDraftHolder) owner.getPendingDraft();
                    if (field != null) {
                        owner.applyPending(field);
                        owner.setPendingDraft(null);
                    }
                    return kotlin.Unit.INSTANCE;
                }
                default:
                    // showForm must run after form is set to null.
                    owner.setForm(null);
                    owner.showForm();
                    return kotlin.Unit.INSTANCE;
            }
        }
            }
