package app.ui;

/**
 * Holds the suspended state of CalendarOptionsView.submit between calls.
 */
public final class FetchContinuation2 extends h5.c_2 {
    public Object result;
    public int labelBits;
    public final CalendarOptionsView owner;

    public FetchContinuation2(CalendarOptionsView calendarOptionsView, h5.c_2 continuation) {
        super(continuation);
        this.owner = calendarOptionsView;
    }

    // Stores the resumed value and re-enters submit with the resume flag set.
    @Override
    public final Object h(Object obj) {
        this.result = obj;
        // Sets the top bit of labelBits so that submit sees this call as a resume.
        this.labelBits |= Integer.MIN_VALUE;
        return this.owner.submit(null, null, false, this);
    }
}
