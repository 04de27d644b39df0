/*
 * Removes the composer's overlay, then dispatches a ProbeCommand for the job. Index 0 sends an
 * empty tag, and any other index sends "resched". It returns Unit.
 */
package app.calls;

import app.overlay.OverlayServiceHelper;

public final class OverlayAction2 implements o5.a_2 {
  public final int index;
  public final NoteComposer task;
  public final ConnectProbeTask job;
  public OverlayAction2(NoteComposer task,ConnectProbeTask job,int index){
    super();
    this.index=index;
    this.task=task;
    this.job=job;
}

  @Override
  public final Object a(){
    switch(this.index){
      default:
        // The overlay goes before the command is dispatched in both branches.
        task.removeOverlay();
        OverlayServiceHelper.dispatch(new ProbeCommand(job,0,"resched"));
        break;
      case 0:
        task.removeOverlay();
        OverlayServiceHelper.dispatch(new ProbeCommand(job,0,""));
        break;
    }
    return kotlin.Unit.INSTANCE;
  }
}
