/*
 * Outcome whose payload is a note string; EMPTY is a shared instance with a fixed note.
 */
package app.odoo.sync;

public final class NoNameResult extends Outcome {
    public static final NoNameResult EMPTY = new NoNameResult(
            "full name: none | first two words: none");

    public NoNameResult(String note) {
        super(note);
    }
}
