package app.activity;

import android.app.Activity;

/**
 * Base of the app's abstract activity classes; adds nothing to {@link Activity}.
 */
public abstract class BaseActivity extends Activity {
}
