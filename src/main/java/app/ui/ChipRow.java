/*
 * Holds one chip row: the PageNode, label and container views fixed at construction, plus a
 * mutable loaded flag (false at first) and an action (null at first).
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.calls.ActionRunnable2;
import app.domain2.PageNode;

/**
 * Views and state of a single chip row.
 */
public final class ChipRow {

    public final PageNode adapter;
    public final TextView label;
    public final LinearLayout container;
    public boolean loaded;
    public ActionRunnable2 action;
    public ChipRow(PageNode adapter, TextView label, LinearLayout container) {
        this.adapter = adapter;
        this.label = label;
        this.container = container;
    }
}
