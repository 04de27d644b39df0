package app.guide;

/** One sample enquiry. */
public final class EnquirySample {
    /**
     * Both fields are set once in the constructor and never change.
     */
    public final String title;
    public final String text;

    /** The language is accepted but not stored. */
    public EnquirySample(String title, String language, String text) {
        this.title = title;
        this.text = text;
    }
}
