/*
 * Holds the fixed set of five selected-text capture scenarios, in this order: new lead, note,
 * follow-up, task and find. Each SelectedTextScenario takes the same seven arguments. These are a
 * short id, a description of the kind of text it fits, a quoted sample, its SuggestionKind, the
 * list of fields the text fills, a one-line instruction, and a final short word. The final word is
 * null for the note and find entries.
 */
package app.capture.actions;

import app.util.ListFactory;
import app.util.ListUtils;

import java.util.List;

/** The built-in capture scenarios, one per suggestion kind. */
public abstract class CaptureTemplates {

    /**
     * The list is built once, when the class loads. Entries that fill a single field use
     * singletonListOf and the others use listOf, so each field list has one to three labels.
     */
    public static final List<SelectedTextScenario> TEMPLATES = ListUtils.listOf(
        new SelectedTextScenario(
            "new-lead",
            "A new customer's name or phone number",
            "\"Anil Sharma 90000 00000, wants a quote for 5 kW solar\"",
            SuggestionKind.NEW_LEAD,
            ListUtils.listOf("Contact name", "Phone", "Notes (the whole text)"),
            "Check the name and tap Save.",
            "lead"
        ),
        new SelectedTextScenario(
            "note",
            "A message from a customer who is already in Odoo",
            "\"Site visit done, they will confirm on Friday\"",
            SuggestionKind.ADD_NOTE,
            ListFactory.singletonListOf("Note (the whole text)"),
            "Pick the record (the app finds it by name or number first), then tap Add note.",
            null
        ),
        new SelectedTextScenario(
            "follow-up",
            "A promise to call or visit on a day",
            "\"Call me back on Monday morning\"",
            SuggestionKind.SCHEDULE_ACTIVITY,
            ListUtils.listOf("Summary (first line)", "Notes (the whole text)"),
            "Choose the record and the date, then tap Schedule.",
            "activity"
        ),
        new SelectedTextScenario(
            "task",
            "Work somebody has to do",
            "\"Send the revised quote to Hotel Greenview\"",
            SuggestionKind.NEW_TASK,
            ListUtils.listOf("Task name (first line)", "Description (the whole text)"),
            "Choose the project and tap Save.",
            "task"
        ),
        new SelectedTextScenario(
            "find",
            "A name or number I want to look up",
            "\"90000 00000\"",
            SuggestionKind.FIND,
            ListFactory.singletonListOf("Search (the selected text)"),
            "Tap a result to open it, or \"Create new\" if there is none.",
            null
        )
    );
}
