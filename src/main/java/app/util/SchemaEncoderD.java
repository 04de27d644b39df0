/*
 * Singleton whose accept always throws what classCastFor builds from its first argument.
 */
package app.util;

import static app.calls.AssistUtils.bind;
import static app.calls.AssistUtils.discardCopy;
import static com.synoria.capture.assist.TextHelpers.classCastFor;

import encoding.BiConsumerStub;

public final class SchemaEncoderD implements BiConsumerStub {

   public static final SchemaEncoderD INSTANCE = new SchemaEncoderD();

   @Override
   public final void accept(Object o1, Object o2) {
      throw classCastFor(o1);
   }

   static {
      // On class load one ChainStep(1) is bound to ChainTarget and handed to discardCopy; nothing
      // is stored.
      discardCopy(bind(ChainTarget.class, new ChainStep(1)));
   }
}
