package app.ui

import android.view.View

/**
 * A label's click that runs its action (NotificationUi's clickable label, kind 1; the snackbar's
 * action link, kind 5).
 */
class ClickAction2(val action: () -> Any?, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        action()
    }
}
