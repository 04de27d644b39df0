/*
 * Eight shared Marker instances; Marker adds no fields, so nothing in this class tells them apart
 * except which static field holds each.
 */
package app.menu;

import app.util.PaletteIcon;

public final class Marker extends PaletteIcon {

    public static final Marker variantOne = new Marker();
    public static final Marker variantTwo = new Marker();
    public static final Marker variantThree = new Marker();
    public static final Marker variantFour = new Marker();
    public static final Marker variantFive = new Marker();
    public static final Marker variantSix = new Marker();
    public static final Marker variantSeven = new Marker();
    public static final Marker variantEight = new Marker();
}
