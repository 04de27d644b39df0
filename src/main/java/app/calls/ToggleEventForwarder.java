/*
 * Turns one setting value into a single settings-store update chosen by index. Indices 0 to 8
 * unbox a Boolean and wrap it in a SettingsUpdater with its own code. Index 9 unboxes an Integer
 * into a StateTransform with variant 1, and any other index does the same with variant 0. Every
 * branch ends in saveSettings and returns Unit.
 */
package app.calls;

import app.settings.CallSettingsStore;

/** Forwards a setting change straight into the settings store. */
public final class ToggleEventForwarder implements o5.l_2 {
  /**
   * Set at construction; a value of the wrong type for the branch throws ClassCastException, and a
   * null value throws when unboxed.
   */
  public final int index;
  public final CallSettingsStore sink;
 public ToggleEventForwarder(CallSettingsStore sink,int index){
  super();
  this.index=index;
  this.sink=sink;
 }

@Override
public final Object e(Object obj){
  switch(this.index){
    // The index-to-code pairs are not in order: 0→9, 1→2, 2→1, 3→10, 4→3, 5→4, 6→8, 7→7, 8→5.
    case 0:
      {
  boolean value=((Boolean)obj).booleanValue();
  SettingsUpdater update=new SettingsUpdater(9,value);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
    case 1:
      {
  boolean value=((Boolean)obj).booleanValue();
  SettingsUpdater update=new SettingsUpdater(2,value);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
    case 2:
      {
  boolean value=((Boolean)obj).booleanValue();
  SettingsUpdater update=new SettingsUpdater(1,value);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
    case 3:
      {
  boolean value=((Boolean)obj).booleanValue();
  SettingsUpdater update=new SettingsUpdater(10,value);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
    case 4:
      {
  boolean value=((Boolean)obj).booleanValue();
  SettingsUpdater update=new SettingsUpdater(3,value);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
    case 5:
      {
  boolean value=((Boolean)obj).booleanValue();
  SettingsUpdater update=new SettingsUpdater(4,value);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
    case 6:
      {
  boolean value=((Boolean)obj).booleanValue();
  SettingsUpdater update=new SettingsUpdater(8,value);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
    case 7:
      {
  boolean value=((Boolean)obj).booleanValue();
  SettingsUpdater update=new SettingsUpdater(7,value);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
    case 8:
      {
  boolean value=((Boolean)obj).booleanValue();
  SettingsUpdater update=new SettingsUpdater(5,value);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
  case 9:
      {
  int value=((Integer)obj).intValue();
  StateTransform update=new StateTransform(value,1);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
  // Every index outside 0 to 9, negative ones included, lands here as a StateTransform with
  // variant 0.
  default:
      {
  int value=((Integer)obj).intValue();
  StateTransform update=new StateTransform(value,0);
  sink.saveSettings((kotlin.jvm.functions.Function1) update);
      }
      break;
  }
  return kotlin.Unit.INSTANCE;
}
}
