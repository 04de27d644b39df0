/*
 * Outcome listing conflicting numbers, with a note that joinWithInt builds from the list's size.
 */
package app.odoo.sync;

import app.calls.AssistUtils;

import java.util.List;

public final class AmbiguousNumbers extends Outcome {
    public final List numbers;

    public AmbiguousNumbers(List numbers) {
        super(AssistUtils.joinWithInt(numbers.size(), "several different numbers (", ")"));
        this.numbers = numbers;
    }
}
