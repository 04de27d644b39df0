/*
 * Defines the built-in tutorial modules as public static constants, created once when the class is
 * initialized and not changed here. Each module is a ModelInfo built from a key, a title, a
 * one-line summary and an ordered list of steps. Each step is an ActionListener made from a
 * heading and a body text. Long body texts are joined with +, and every continued piece starts
 * with a space so the joined words stay apart.
 */
package app.guide;

import common.ListUtils;

/** Built-in tutorial modules. */
public abstract class Tutorials {

    /**
     * First module, keyed "first-steps", with five steps that follow setup in order: welcome,
     * granting the side rail and screen capture, connecting, capturing, and checking and saving.
     * The list order is the order the steps are given.
     */
    public static final ModelInfo firstSteps = new ModelInfo(
            "first-steps",
            "First steps",
            "Connect Odoo and capture your first record (about 3 minutes).",
            ListUtils.listOf(
                    new ActionListener(
                            "Welcome",
                            "Quick Capture turns what you see on the phone into an Odoo record. You"
                                    + " approve every record before it is saved."),
                    new ActionListener(
                            "Allow the side rail",
                            "On the home screen tap Allow next to \"Show the side rail over other"
                                    + " apps\", then Start. Android asks about screen capture: choose"
                                    + " Entire screen."),
                    new ActionListener(
                            "Connect Odoo",
                            "Enter your Odoo address and use Connect with browser login. You log in"
                                    + " once; no API key is needed."),
                    new ActionListener(
                            "Capture",
                            "Open a chat, e-mail or web page and tap the purple +. The pop-up opens"
                                    + " over the same app with the form filled in."),
                    new ActionListener(
                            "Check and save",
                            "Fix anything shaded or marked required, then tap Save. Open in Odoo"
                                    + " shows the new record.")));

    /**
     * Second module, keyed "find-things", with four steps on the palette, search, apps and
     * favourites. The inputs in the second step are sample values shown to the user, one for each
     * kind of identifier its heading names.
     */
    public static final ModelInfo findThings = new ModelInfo(
            "find-things",
            "Find things in Odoo",
            "Palette, search, apps, recents and favourites (about 2 minutes).",
            ListUtils.listOf(
                    new ActionListener(
                            "Command palette",
                            "Open it from the home screen. Type to create a record, open an app or"
                                    + " find a record."),
                    new ActionListener(
                            "Find by phone, e-mail, GST or number",
                            "Type 90000 12345, asha@northwind.example, 24AAACC1206D1ZM or S00012. The app"
                                    + " searches the right models for it."),
                    new ActionListener(
                            "Apps",
                            "All Odoo apps of your company are one tap away. Pin the ones you use"
                                    + " most in Settings > Apps."),
                    new ActionListener(
                            "Favourites and recents",
                            "Press and hold a record to star it. Starred and recent records are"
                                    + " listed when the search box is empty.")));

    /**
     * Third module, keyed "settings", with four steps, each naming a group of options. These are
     * only text: no setting is read or changed here.
     */
    public static final ModelInfo settings = new ModelInfo(
            "settings",
            "Settings in 2 minutes",
            "Defaults, required fields, privacy and limits.",
            ListUtils.listOf(
                    new ActionListener(
                            "Defaults",
                            "Pre-fill a Sales team or Salesperson by name for every new lead."),
                    new ActionListener(
                            "Required fields",
                            "Make phone or e-mail mandatory for your team."),
                    new ActionListener(
                            "Privacy",
                            "Choose whether the source link, details and the screenshot are saved,"
                                    + " and whether a review step comes before saving."),
                    new ActionListener(
                            "Limits and retention",
                            "Set the attachment size and how long history and drafts are kept.")));

    static {
        ListUtils.listOf(firstSteps, findThings, settings);
    }
}
