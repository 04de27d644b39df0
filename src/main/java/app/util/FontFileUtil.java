/*
 * Turns font data into usable files: it copies a raw resource or any stream into a file, reserves
 * a fresh temporary file in the app cache directory, and memory-maps the content behind a URI
 * read-only. It also lazily creates a shared logger registry in the static registry field and
 * hands out a logger from it under the class lock.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public abstract class FontFileUtil {
   public static LoggerRegistry registry;

   /**
    * Null is ignored and a close failure is swallowed, so it can run in finally blocks without
    * masking another exception.
    */
   public static void closeQuietly(Closeable stream) {
      if (stream != null) {
         try {
            stream.close();
         } catch (IOException e) {
         }

      }
   }

   public static boolean copyRawResource(File fileToCopyTo, Resources res, int resourceId) {
      InputStream is = null;

      boolean copied;
      try {
         is = res.openRawResource(resourceId);
         copied = copyStreamToFile(fileToCopyTo, is);
      } finally {
         closeQuietly(is);
      }

      return copied;
   }

   /**
    * The caller keeps ownership of inputStream, which is never closed here, and the target file is
    * truncated rather than appended to.
    */
   public static boolean copyStreamToFile(File file, InputStream inputStream) {
      // Disk writes are allowed for this thread only during the copy; the finally block restores
      // the old policy on every path.
      StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
      FileOutputStream outputStream = null;

      try {
         outputStream = new FileOutputStream(file, false);
         byte[] buf = new byte[1024];

         while(true) {
            int bytesRead = inputStream.read(buf);
            if (bytesRead == -1) {
               return true;
            }

            outputStream.write(buf, 0, bytesRead);
         }
      } catch (IOException e) {
         // A failure is logged and reported as false, and the bytes already written stay in the
         // file.
         Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
         return false;
      } finally {
         closeQuietly(outputStream);
         StrictMode.setThreadPolicy(old);
      }
   }

   public static File createTempFontFile(Context context) {
      File cacheDir = context.getCacheDir();
      if (cacheDir == null) {
         return null;
      } else {
         // Names look like .font1234-5678-0 for process 1234 and thread 5678; createNewFile
         // returning false means the name is taken, so the next index is tried, up to 100, before
         // giving null.
         String prefix = ".font" + android.os.Process.myPid() + '-' + android.os.Process.myTid() + '-';

         for(int i = 0; i < 100; ++i) {
            File file = new File(cacheDir, prefix + i);

            try {
               if (file.createNewFile()) {
                  return file;
               }
            } catch (IOException e) {
            }
         }

         return null;
      }
   }

   public static MappedByteBuffer mapFontFile(Context context, Uri uri) {
      ContentResolver resolver = context.getContentResolver();

      // A null descriptor or any IOException, including a missing file, gives null; the whole file
      // is mapped, and the mapping stays usable after both try blocks close the stream and
      // descriptor.
      try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", null)) {
         if (pfd == null) {
            return null;
         }

         try (FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long size = fileChannel.size();
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
         }
      } catch (IOException e) {
         return null;
      }
   }

   public static synchronized EventLogger getInstance() {
      // Both required properties are always set here, so the error branch is never taken.
      byte setFlags = (byte) ((byte) 1 | 2);
      if (setFlags == 3) {
         LoggingOptions options = new LoggingOptions();
         EventLogger logger;
         // This is the same monitor the static synchronized method already holds, so the inner
         // lock is re-entered without blocking.
         synchronized (FontFileUtil.class) {
            // The registry is built once, with argument 0, on the first call; later calls reuse it
            // and look up a logger with a fresh LoggingOptions.
            if (registry == null) {
               registry = new LoggerRegistry(0);
            }
            logger = (EventLogger) registry.get(options);
         }
         return logger;
      }

      StringBuilder missing = new StringBuilder();
      if ((setFlags & 1) == 0) {
         missing.append(" enableFirelog");
      }
      if ((setFlags & 2) == 0) {
         missing.append(" firelogEventType");
      }
      throw new IllegalStateException("Missing required properties:".concat(missing.toString()));
   }
}
