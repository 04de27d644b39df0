/*
 * Handles a chosen index for the assist settings page in one of two modes, fixed by which
 * constructor ran. Mode 0 reads a pair from choices at that index, saves a copy of the loaded
 * prefs built with the pair's first element, and then refreshes the page. Mode 1 reads choices as
 * source refs. It finds the built-in rule with the same key, copies it under a fresh random id,
 * and shows it appended to the page's current value.
 */
package app.ui;

import app.rules.RuleValidator;
import app.rules.SmartPrefs;
import app.rules.SmartRule;
import app.rules.SmartRules;
import app.rules.SourceRef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AddChoiceAction implements o5.l_2 {
    public final int mode;
    public final List choices;
    public final AssistSettingsPage host;

    public AddChoiceAction(AssistSettingsPage host, List choices) {
        this.mode = 0;
        this.host = host;
        this.choices = choices;
    }

    public AddChoiceAction(List choices, AssistSettingsPage host) {
        this.mode = 1;
        this.choices = choices;
        this.host = host;
    }

    @Override
    public final Object e(Object obj) {
        int mode = this.mode;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        AssistSettingsPage assistSettingsPage = this.host;
        List list = this.choices;
        // The argument must be an Integer. Mode 0 uses it as an index into choices as it stands,
        // and mode 1 shifts it down by one.
        int intValue = ((Integer) obj).intValue();
        if (mode == 0) {
            assistSettingsPage.saveChecks(SmartPrefs.copy(((RuleValidator) assistSettingsPage.state)
                    .runner.loadPrefs(), false,
                    null, (String) ((kotlin.Pair) list.get(intValue)).getFirst(), false, 11));
            assistSettingsPage.refresh();
            return unit;
        }
        // Position 0 is not a source; sources start at 1.
        if (intValue <= 0) {
            return unit;
        }
        List labels = SmartRules.SOURCE_LABELS;
        // Position 1 reads choices.get(0), so the list is read one behind the chosen position.
        String str = ((SourceRef) list.get(intValue - 1)).key;
        List list2 = SmartRules.BUILT_IN_RULES;
        // Linear search for the first built-in rule whose key equals the chosen key. If none
        // matches, obj ends as null, copy stays null and nothing is added.
        Iterator iterator = list2.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                obj = null;
                break;
            }
            obj = iterator.next();
            if (((SourceRef) obj).key.equals(str)) {
                break;
            }
        }
        SourceRef sourceRef = (SourceRef) obj;
        SmartRule copy = sourceRef != null
                ? SmartRule.copy(sourceRef.source, SmartRules.randomId(), false, 30)
                : null;
        if (copy == null) {
            return unit;
        }
        // The page value is not changed in place: plus returns a new list with the copy at the
        // end, and that list goes to showImportResult with the message.
        ArrayList plus = (ArrayList) kotlin.collections.CollectionsKt.plus((List) assistSettingsPage.value, copy);
        assistSettingsPage.showImportResult("Added \"" + copy.ruleName + "\". Tap it to change it.", plus);
        return unit;
    }
}
