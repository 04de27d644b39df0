/*
 * Copies every byte from an input stream to an output stream in 8192-byte chunks and returns the
 * count. Neither stream is flushed or closed.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamCopier {
    public static final long copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int read = inputStream.read(buffer);
        long total = 0;
        // Stops only when read returns a negative value at end of stream.
        while (read >= 0) {
            outputStream.write(buffer, 0, read);
            total += (long) read;
            read = inputStream.read(buffer);
        }
        return total;
    }
}
