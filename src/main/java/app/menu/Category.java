/*
 * PaletteIcon subtype with no members of its own; only its type sets it apart.
 */
package app.menu;

import app.util.PaletteIcon;

public final class Category extends PaletteIcon {
}
