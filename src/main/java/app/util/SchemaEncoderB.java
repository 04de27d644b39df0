/*
 * Singleton whose accept always throws what classCastFor builds from the first argument; the
 * second argument is never read.
 */
package app.util;

import static app.calls.AssistUtils.bind;
import static app.calls.AssistUtils.discardCopy;
import static app.calls.AssistUtils.wrap;
import static com.synoria.capture.assist.TextHelpers.classCastFor;

import encoding.BiConsumerStub;

public final class SchemaEncoderB implements BiConsumerStub {

   public static final SchemaEncoderB INSTANCE = new SchemaEncoderB();

   @Override
   public final void accept(Object o1, Object o2) {
      throw classCastFor(o1);
   }

   static {
      // Class initialization makes three nested binds to ChainTarget around ChainStep(1), with
      // wraps 2 and 3 between them, and passes the outcome to discardCopy.
      discardCopy(bind(ChainTarget.class, wrap(bind(ChainTarget.class, wrap(bind(ChainTarget.class, new ChainStep(1)), 2)), 3)));
   }
}
