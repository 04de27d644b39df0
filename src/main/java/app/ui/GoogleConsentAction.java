package app.ui;

import app.tasks2.GoogleTasksHelper;

public final class GoogleConsentAction implements o5.a_2 {
  /**
   * Any kind other than 0 or 1 opens the permissions page.
   */
  public final int kind; // 0 consent, 1 test, else the account permissions page
  public final GoogleTasksSetupScreen owner;
  public GoogleConsentAction(GoogleTasksSetupScreen o, int k) { this.owner = o; this.kind = k; }
  @Override public final Object a() {
    GoogleTasksSetupScreen o = owner;
    switch (kind) {
      case 0: { // open Google's consent screen
        // The flag is set and the banner cleared before leaving for Google's screen, so no earlier
        // message stays shown afterwards.
        o.setPendingRefresh(true);
        o.setBanner(null);
        GoogleTasksHelper.INSTANCE.openConsent(o.getHost().getContext());
        break;
      }
      case 1: // test the connection
        o.runConnectionTest();
        break;
      default: // open the Google account permissions page
        o.getHost().openUrl("https://myaccount.google.com/permissions");
        break;
    }
    return kotlin.Unit.INSTANCE;
  }
}
