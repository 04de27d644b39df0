package app.action;

import app.util.Outcome;

// Outcome that carries a text value.
public final class TextValue extends Outcome {
    /**
     * Holds the text as given; null is stored as is.
     */
    public final String value;

    public TextValue(String value) {
        this.value = value;
    }
}
