/*
 * Callback on the assist settings page whose kind decides how its single argument is used: kinds 0
 * and 1 take a Boolean, rebuild the current SmartPrefs with it and save them, and other kinds open
 * the rule editor on a fresh rule. Prefs come from the page's RuleValidator state through its
 * runner on every call, so nothing is cached here.
 */
package app.ui;

import app.rules.RuleAction;
import app.rules.RuleValidator;
import app.rules.RuleConditions;
import app.rules.SmartPrefs;
import app.rules.SmartRule;
import app.rules.SmartRules;
import kotlin.Unit;
import java.util.List;
import lambdas.Function1;

public final class RuleEditHandler implements Function1 {
    public final int kind;
    public final AssistSettingsPage ui;

    public RuleEditHandler(AssistSettingsPage ui, int kind) {
        this.kind = kind;
        this.ui = ui;
    }

    @Override
    public final Object apply(Object obj) {
        boolean enabled;
        switch (this.kind) {
            case 0:
                enabled = (Boolean) obj;
                AssistSettingsPage settingsFragment = this.ui;
                RuleValidator validator = (RuleValidator) settingsFragment.getState();
                SmartPrefs prefs = validator.runner.loadPrefs();
                // Kind 0 puts the Boolean first and copies checks, calling code and rules from the
                // loaded prefs; the page is refreshed only after saving.
                SmartPrefs prefsCopy = new SmartPrefs(enabled, prefs.getChecks(), prefs.getCallingCode(), prefs.getRules());
                settingsFragment.saveChecks(prefsCopy);
                settingsFragment.refresh();
                return Unit.INSTANCE;
            case 1:
                enabled = (Boolean) obj;
                AssistSettingsPage settingsFragment2 = this.ui;
                RuleValidator validator2 = (RuleValidator) settingsFragment2.getState();
                SmartPrefs prefs2 = validator2.runner.loadPrefs();
                // Kind 1 keeps quality, checks and calling code from the loaded prefs and passes
                // the Boolean as the last argument.
                SmartPrefs prefsCopy2 = new SmartPrefs(prefs2.getQuality(), prefs2.getChecks(), prefs2.getCallingCode(), enabled);
                settingsFragment2.saveChecks(prefsCopy2);
                settingsFragment2.refresh();
                return Unit.INSTANCE;
            default:
                ((Integer) obj).getClass();
                AssistSettingsPage settingsFragment3 = this.ui;
                List rules = SmartRules.INSTANCE.getBUILT_IN_RULES();
                // The new rule gets a random id from SmartRules, the name New rule, the flag true,
                // and default-constructed conditions and action; RuleEditor receives it with the
                // page's validator and a ReducerFunction bound to this page.
                SmartRule newRule = new SmartRule(SmartRules.INSTANCE.randomId(), "New rule", true, new RuleConditions(), new RuleAction());
                settingsFragment3.getHost().navigateTo(new RuleEditor((RuleValidator) settingsFragment3.getState(), newRule, new ReducerFunction(true, settingsFragment3, 2)));
                return Unit.INSTANCE;
        }
    }
}
