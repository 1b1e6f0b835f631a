/*
 * Loops over InputStream.read, which may return fewer bytes than asked for, until the requested
 * count is in the buffer or the stream ends.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil
{
    /**
     * Reads until len bytes are in buf from off, or the stream ends; returns the count read.
     */
    public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException
    {
        int done = 0;
        while (done < len) {
            int n = in.read(buf, off + done, len - done);
            // At end of stream the short count is returned rather than an exception; e.g. asking
            // for 10 bytes from a 6-byte stream returns 6.
            if (n < 0) break;
            done += n;
        }
        return done;
    }
}
