/*
 * Builds and runs the context menu for one rule row. The two constructors take the same values in
 * a different order, and the order sets the mode: page first gives the menu, rule first gives
 * Duplicate. The menu pairs each label with an action and shows the labels in a dialog.
 * OptionListClickListener gets the same list of pairs, so it can find the action for a tapped
 * index.
 */
package app.ui;

import android.app.AlertDialog;

import app.rules.RuleValidator;
import app.rules.SmartRule;
import app.rules.SmartRules;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Rule row menu (mode 0) and its Duplicate action (mode 1). */
public final class ItemMenuAction implements o5.a_2 {
    public final int mode;

    public final SmartRule item;

    public final AssistSettingsPage list;

    public final int position;

    public ItemMenuAction(AssistSettingsPage list, SmartRule item, int position) {
        this.mode = 0;
        this.list = list;
        this.item = item;
        this.position = position;
    }

    public ItemMenuAction(SmartRule item, AssistSettingsPage list, int position) {
        this.mode = 1;
        this.item = item;
        this.list = list;
        this.position = position;
    }

    @Override
    public final Object a() {
        try {
            switch (mode) {
                case 0: {
                    AssistSettingsPage rules = list;
                    SmartRule rule = item;
                    int index = position;
                    // Rule menu: Edit, Move up, Move down, Duplicate, Delete.
                    ArrayList options = new ArrayList<>();
                    options.add(new kotlin.Pair("Edit", new ItemEditDeleteAction(rules, rule, 0)));
                    // Move up is offered only when the row is not first, and Move down only when
                    // it is not last. With three rules, index 0 gets only Move down and index 2
                    // gets only Move up.
                    if (index > 0) {
                        options.add(new kotlin.Pair("Move up", new MoveItemTask(rules, index, 0)));
                    }
                    if (index < ((RuleValidator) rules.getState()).loadRules().size() - 1) {
                        options.add(new kotlin.Pair("Move down", new MoveItemTask(rules, index, 1)));
                    }
                    options.add(new kotlin.Pair("Duplicate", new ItemMenuAction(rule, rules, index)));
                    options.add(new kotlin.Pair("Delete", new ItemEditDeleteAction(rules, rule, 1)));
                    AlertDialog.Builder builder = new AlertDialog.Builder(rules.getContext()).setTitle(rule.getName());
                    // Labels are collected in the same order as the options, so dialog index i
                    // matches options entry i.
                    ArrayList labels = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(options, 10));
                    int size = options.size();
                    int i = 0;
                    while (i < size) {
                        Object option = options.get(i);
                        i++;
                        labels.add((String) ((kotlin.Pair) option).getFirst());
                    }
                    builder.setItems((CharSequence[]) labels.toArray(new String[0]), new OptionListClickListener(0, options))
                        .setNegativeButton("Cancel", null)
                        .show();
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    SmartRule rule = item;
                    AssistSettingsPage rules = list;
                    // The rule is copied through a JSON round trip. Its id is removed, and its
                    // name gets " (copy)" appended and is cut to 80 characters before parseRule
                    // builds the new rule.
                    JSONObject json = new JSONObject(SmartRules.ruleToJson(rule).toString());
                    json.remove("id");
                    json.put("name", kotlin.text.StringsKt.take(rule.getName() + " (copy)", 80));
                    // If parsing yields no rule, nothing is saved.
                    SmartRule duplicate = SmartRules.parseRule(0, json).rule;
                    if (duplicate != null) {
                        ArrayList updated = new ArrayList(((RuleValidator) rules.getState()).loadRules());
                        // The copy is inserted directly below the original; position 2, for
                        // example, puts it at index 3. The whole list is then stored through
                        // saveRules with the "Duplicated." message.
                        updated.add(position + 1, duplicate);
                        rules.saveRules("Duplicated.", updated);
                    }
                    return kotlin.Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
