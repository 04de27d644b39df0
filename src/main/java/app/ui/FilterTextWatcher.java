/*
 * Text watcher that rebuilds a suggestion list from the full current text after every edit. The
 * constructor taking a List and a RuleEditor sets variant 0, which calls the populateResults
 * function. The constructor taking a CompanyFilterView, a PopupWindow and an EditText sets variant
 * 1, which calls CompanyFilterView.populateList. The shared Object fields hold different types per
 * variant, and afterTextChanged casts them back by variant. Only afterTextChanged passes the text
 * on; the other two callbacks route to private methods by variant.
 */
package app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.ui.RuleEditor;
import app.ui3.CompanyFilterView;

import java.util.List;

public final class FilterTextWatcher implements TextWatcher {
    public final int variant;
    public final LinearLayout inputContainer;
    /**
     * List of items for variant 0, the PopupWindow for variant 1.
     */
    public final Object items;
    public final Context context;
    /**
     * RuleEditor for variant 0, the EditText for variant 1.
     */
    public final Object owner;
    /**
     * A plain LinearLayout for variant 0. For variant 1 it holds the CompanyFilterView, which is
     * therefore a LinearLayout subtype.
     */
    public final LinearLayout suggestionLayout;

    public FilterTextWatcher(LinearLayout inputContainer, List items, Context context, RuleEditor owner, LinearLayout suggestionLayout) {
        this.variant = 0;
        this.inputContainer = inputContainer;
        this.items = items;
        this.context = context;
        this.owner = owner;
        this.suggestionLayout = suggestionLayout;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Variant 1 ignores this callback, while variant 0 hands the change range to a private
        // method.
        switch (this.variant) {
            case 1:
                break;
            default:
                onTextInserted(start, before, count, text);
                break;
        }
    }

    public FilterTextWatcher(LinearLayout inputContainer, CompanyFilterView suggestionLayout, Context context, PopupWindow items, EditText owner) {
        this.variant = 1;
        this.inputContainer = inputContainer;
        this.suggestionLayout = suggestionLayout;
        this.context = context;
        this.items = items;
        this.owner = owner;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.variant) {
            case 0:
                List list = (List) this.items;
                RuleEditor dispatchLambda = (RuleEditor) this.owner;
                String oqNormalize = null;
                // A null Editable becomes the empty string, so the populate call always gets
                // non-null text. Each call filters again from the whole text, not from the changed
                // range.
                if (editable != null) {
                    oqNormalize = editable.toString();
                }
                if (oqNormalize == null) {
                    oqNormalize = "";
                }
                OdooTaskKt.populateResults(this.inputContainer, list, this.context, dispatchLambda, (LinearLayout) this.suggestionLayout, oqNormalize);
                break;
            default:
                CompanyFilterView companyFilterView = (CompanyFilterView) this.suggestionLayout;
                PopupWindow popupWindow = (PopupWindow) this.items;
                EditText editText = (EditText) this.owner;
                String oqNormalize2 = null;
                if (editable != null) {
                    oqNormalize2 = editable.toString();
                }
                if (oqNormalize2 == null) {
                    oqNormalize2 = "";
                }
                CompanyFilterView.populateList(this.inputContainer, companyFilterView, this.context, popupWindow, editText, oqNormalize2);
                break;
        }
    }

    private final void onTextInserted(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onTextDeleted(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void onTextReplaced(int i, int i2, int i3, CharSequence charSequence) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.variant) {
            case 0:
                onTextEdited(i, i2, i3, charSequence);
                break;
            default:
                onTextDeleted(i, i2, i3, charSequence);
                break;
        }
    }

    private final void onTextEdited(int i, int i2, int i3, CharSequence charSequence) {
    }
}
