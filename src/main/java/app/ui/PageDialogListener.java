package app.ui;

import android.content.DialogInterface;
import app.rules.RuleValidator;
import app.rules.SmartRule;
import java.util.ArrayList;

/**
 * The positive button of a rules page's confirm dialog. Kind 3 deletes the rule: the stored rules
 * are read again and saved without it, with a "Deleted" message. It is the only kind.
 */
public final class PageDialogListener implements DialogInterface.OnClickListener {
    public final DetailPage page;
    public final int kind;
    public final Object item;

    public PageDialogListener(DetailPage page, int kind, Object item) {
        this.page = page;
        this.kind = kind;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AssistSettingsPage rules = (AssistSettingsPage) this.page;
        SmartRule rule = (SmartRule) this.item;
        // The rule is matched by id in freshly loaded rules, as the page's own toggles do.
        ArrayList<SmartRule> remaining = new ArrayList<>();
        for (SmartRule r : ((RuleValidator) rules.getState()).loadRules()) {
            if (!r.getId().equals(rule.getId())) remaining.add(r);
        }
        rules.saveRules("Deleted \"" + rule.getName() + "\".", remaining);
    }
}
