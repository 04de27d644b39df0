/*
 * Callback that builds a DefaultValue from its stored record id and model, with false as the third
 * argument, and hands it to the FieldEditor's applyDefault. It then returns Unit, and every kind
 * value takes that path.
 */
package app.shortcut;

import app.shortcut2.DefaultValue;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RecordAction implements Function0 {
   public final String recordId;
   public final String recordModel;
   public final FieldEditor owner;
   public final int kind;

   public RecordAction(FieldEditor owner, String recordId, String recordModel, int kind2) {
      this.kind = kind2;
      this.owner = owner;
      this.recordId = recordId;
      this.recordModel = recordModel;
   }

   @Override
   public final Object invoke() {
      switch(this.kind) {
         case 0: {
            // A new DefaultValue is made on each call, so each invocation passes its own object.
            DefaultValue draft = new DefaultValue(this.recordId, this.recordModel, false);
            this.owner.applyDefault(draft);
            break;
         }
         default: {
            DefaultValue draft = new DefaultValue(this.recordId, this.recordModel, false);
            this.owner.applyDefault(draft);
         }
      }

      return Unit.INSTANCE;
   }
}
