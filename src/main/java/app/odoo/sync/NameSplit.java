/*
 * Outcome holding two words taken from a name, with the note as its payload.
 */
package app.odoo.sync;

public final class NameSplit extends Outcome {
    public final String firstWord;
    public final String secondWord;

    public NameSplit(String firstWord, String secondWord, String note) {
        super(note);
        this.firstWord = firstWord;
        this.secondWord = secondWord;
    }
}
