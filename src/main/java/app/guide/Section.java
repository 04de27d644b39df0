package app.guide;

/**
 * A group of guide topics; {@code key} is the section a topic names.
 * The summary passed in is not kept.
 */
public final class Section {

    /**
     * Must equal the section string its topics pass, e.g. "connect".
     */
    public final String key;
    public final String title;

    public Section(String key, String title, String summary) {
        this.key = key;
        this.title = title;
    }
}
