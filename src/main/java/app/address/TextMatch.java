/*
 * Pairs a Regex with a wholeWord flag; the one-argument constructor leaves wholeWord false.
 */
package app.address;

import kotlin.text.Regex;

public final class TextMatch {

    public  final Regex text;
    public final boolean wholeWord;

    public TextMatch(Regex t) {
        super();
        this.text = t;
        this.wholeWord = false;
    }
    public TextMatch(Regex t, boolean wh) {
        super();
        this.text = t;
        this.wholeWord =wh;
    }
}
