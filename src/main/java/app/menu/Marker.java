/*
 * Eight shared Marker instances; Marker adds no fields, so nothing in this class tells them apart
 * except which static field holds each.
 */
package app.menu;

import app.util.PaletteIcon;

public final class Marker extends PaletteIcon {

    public static final Marker SETTINGS = new Marker();
    public static final Marker GUIDE = new Marker();
    public static final Marker APPS = new Marker();
    public static final Marker RECENTS = new Marker();
    public static final Marker REFRESH = new Marker();
    public static final Marker PRACTICE = new Marker();
    public static final Marker QUEUE = new Marker();
    public static final Marker SELFCHECK = new Marker();
}
