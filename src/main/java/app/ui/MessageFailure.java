/*
 * ParsedItem subtype that carries only a message string, fixed at construction.
 */
package app.ui;

import app.util.ParsedItem;

public final class MessageFailure extends ParsedItem {
    public final String message;

    public MessageFailure(String str) {
        this.message = str;
    }
}
