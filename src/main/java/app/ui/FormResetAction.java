/*
 * Resets the ActivityListBuilder form when run, with the reset chosen by mode. Modes 0 and 1 run
 * identical code. After every reset, the environment poller is run if one is set.
 */
package app.ui;

/** Modes 0 and 1 clear the selection and the action; other modes clear only the action. */
public final class FormResetAction implements o5.a_2 {
    public final int mode;

    public final ActivityListBuilder presenter;

    public FormResetAction(ActivityListBuilder presenter, int mode) {
        this.mode = mode;
        this.presenter = presenter;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0: {
                ActivityListBuilder presenter = this.presenter;
                // Both fields are reset before the poller runs, so the poller sees the selection
                // and the action cleared together.
                presenter.setSelectedId(0);
                presenter.setAction("");
                MenuActions poller = presenter.getEnvironment().getPoller();
                if (poller != null) {
                    poller.run();
                }
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                ActivityListBuilder presenter = this.presenter;
                presenter.setSelectedId(0);
                presenter.setAction("");
                MenuActions poller = presenter.getEnvironment().getPoller();
                if (poller != null) {
                    poller.run();
                }
                return kotlin.Unit.INSTANCE;
            }
            default: {
                ActivityListBuilder presenter = this.presenter;
                // The selected id is left as it is here, so the same row stays chosen while only
                // the action text is emptied.
                presenter.setAction("");
                MenuActions poller = presenter.getEnvironment().getPoller();
                if (poller != null) {
                    poller.run();
                }
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
