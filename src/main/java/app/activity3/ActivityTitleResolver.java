/*
 * Chooses the message to show after a save. It returns null when every step is done and the count
 * is positive; otherwise it returns the first non-blank hint among failed, unknown and blocked
 * steps, or else the steps' save summary.
 */
package app.activity3;

import app.capture.model.ChoiceItem;
import app.capture.model.SaveSteps;
import app.text2.StringUtils;
import common.CollectionUtils;

public final class ActivityTitleResolver
{
    public final int count;
    public final SaveSteps steps;
    
    public ActivityTitleResolver(final SaveSteps steps, final String s, final int count) {
        this.steps = steps;
        this.count = count;
    }
    
    /**
     * A count of zero or less keeps this false even when every step finished.
     */
    public final boolean isEligible() {
        return this.steps.allDone() && this.count > 0;
    }
    
    public final String resolveName() {
        if (this.isEligible()) {
            return null;
        }
        final SaveSteps steps = this.steps;
        // Concatenation order sets priority: a failed step's hint wins over an unknown one, which
        // wins over a blocked one.
        final ChoiceItem choiceItem = (ChoiceItem) CollectionUtils.firstOrNull(CollectionUtils.concat(CollectionUtils.concat(steps.failedSteps(), steps.unknownSteps()), steps.getBlockedSteps()));
        if (choiceItem != null) {
            final String hint = choiceItem.getHint();
            if (hint != null) {
                String s;
                // A blank hint counts as missing, so it falls through to the save summary.
                if (!StringUtils.isBlank(hint)) {
                    s = hint;
                }
                else {
                    s = null;
                }
                if (s != null) {
                    return s;
                }
            }
        }
        // Reached when no step failed, is unknown or is blocked, or when the first such step has
        // no usable hint; this includes all steps done with a count of zero.
        return steps.saveSummary();
    }
}
