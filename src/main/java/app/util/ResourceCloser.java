/*
 * Closes a resource at the end of a block: with no pending throwable it closes directly and lets
 * close failures propagate; with one, it closes through the helper and attaches any failure to
 * that throwable as suppressed, so the original throwable stays the primary one.
 */
package app.util;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import com.synoria.capture.assist.TextHelpers;

public abstract class ResourceCloser {
   public static final void closeResource(AutoCloseable closer, Throwable cause) throws Exception {
      // A null resource is a no-op on both paths.
      if (closer == null) {
         return;
      }

      AutoCloseable it;
      if (cause == null) {
         it = closer;
         if (it instanceof AutoCloseable) {
            it.close();
         } else if (it instanceof ExecutorService) {
            ExecutorService service = (ExecutorService)it;
            if (service != ForkJoinPool.commonPool()) {
               boolean terminated = service.isTerminated();
               if (!terminated) {
                  service.shutdown();
                  boolean interrupted = false;

                  while(!terminated) {
                     try {
                        terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                     } catch (InterruptedException e) {
                        if (!interrupted) {
                           service.shutdownNow();
                           interrupted = true;
                        }
                     }
                  }

                  if (interrupted) {
                     Thread.currentThread().interrupt();
                  }
               }
            }
         } else if (it instanceof TypedArray) {
            ((TypedArray)it).recycle();
         } else if (it instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever)it).release();
         } else if (it instanceof MediaDrm) {
            ((MediaDrm)it).release();
         } else {
            throw new IllegalArgumentException();
         }
      } else {
         try {
            // Any Throwable from closing, even an Error, is caught and handed with cause to
            // addSuppressedSafely instead of propagating.
            TextHelpers.closeResource(closer);
         } catch (Throwable e) {
            ThrowableUtils.addSuppressedSafely(cause, e);
         }

      }
   }
}
