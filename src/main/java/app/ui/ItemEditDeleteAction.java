/*
 * Acts on one SmartRule row of an AssistSettingsPage. Editing opens a RuleEditor over the page's
 * RuleValidator state, together with a ReducerFunction built from the page. Deleting only shows a
 * confirmation dialog; this action removes nothing itself.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import app.rules.RuleValidator;
import app.rules.SmartRule;

/** Rule row actions. Modes: 0 edit, 1 confirm delete. */
public final class ItemEditDeleteAction implements o5.a_2 {
    public final int mode;

    public final AssistSettingsPage host;

    public final SmartRule item;

    public ItemEditDeleteAction(AssistSettingsPage host, SmartRule item, int mode) {
        this.mode = mode;
        this.host = host;
        this.item = item;
    }

    @Override
    public final Object a() {
        switch (mode) {
            case 0: {
                AssistSettingsPage rules = host;
                Navigator n = rules.getHost();
                // getState is cast to RuleValidator, so the page state must be one, or a
                // ClassCastException is thrown here.
                RuleValidator store = (RuleValidator) rules.getState();
                ReducerFunction reducer = new ReducerFunction(false, rules, 2);
                SmartRule rule = item;
                n.navigateTo(new RuleEditor(store, rule, reducer));
                break;
            }
            default: {
                DetailPage skills = host;
                Context context = skills.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                SmartRule skill = item;
                // Cancel has no listener, so it only closes the dialog. Delete hands the page, 3
                // and the rule to PageDialogListener.
                builder.setTitle("Delete \"" + skill.getName() + "\"?")
                    .setMessage("It stops working at once. You can add it again from the ready-made list.")
                    .setPositiveButton("Delete", new PageDialogListener(skills, 3, skill))
                    .setNegativeButton("Cancel", null)
                    .show();
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
