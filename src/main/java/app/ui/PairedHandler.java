/*
 * SubmitOutcome subtype that pairs an ErrorCard with a SubmitState, both fixed at construction.
 */
package app.ui;

import app.capture.model.ErrorCard;

public final class PairedHandler extends SubmitOutcome {
    public final ErrorCard provider;
    public final SubmitState handler;

    public PairedHandler(ErrorCard errorCard, SubmitState submitState) {
        this.provider = errorCard;
        this.handler = submitState;
    }
}
