/*
 * Abstract BaseActivity subclass declaring no members of its own.
 */
package app.sequence;

import app.activity.BaseActivity;

public abstract class SequenceBase extends BaseActivity {
}
