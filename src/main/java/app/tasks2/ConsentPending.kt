/*
 * SignInResult subtype that carries a PendingIntent for a consent step still pending.
 */
package app.tasks2

import android.app.PendingIntent

internal class ConsentPending(val intent: PendingIntent) : SignInResult()
