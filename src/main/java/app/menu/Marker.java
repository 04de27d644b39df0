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

    /** The palette click handler's names for the same markers. */
    public static final Marker HELP = GUIDE;
    public static final Marker RECENT = RECENTS;
    public static final Marker LEAD_QUEUE = QUEUE;
    public static final Marker LOAD_APPS = REFRESH;
    /** Markers no palette entry carries yet (a ScreenPage entry, voice capture). */
    public static final Marker SCREEN_PAGE = new Marker();
    public static final Marker VOICE_CAPTURE = new Marker();
}
