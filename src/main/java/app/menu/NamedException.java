/*
 * PaletteIcon subtype whose only own state is a message string.
 */
package app.menu;

import app.util.PaletteIcon;

public final class NamedException extends PaletteIcon {
    public final String message;

    public NamedException(String str) {
        this.message = str;
    }
}
