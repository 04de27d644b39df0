/*
 * Runnable whose run() calls the stored action's a() for every mode and discards its result.
 */
package app.calls;

public final class ActionRunnable implements Runnable {
  public final int mode;
  public final o5.a_2 action;
  public ActionRunnable(o5.a_2 action,int mode){
    this.mode=mode;
    this.action=action;
}

  @Override
  public final void run() {
    switch(this.mode){
      default:
        this.action.a();
        return;
    }
  }
}
