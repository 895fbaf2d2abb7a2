package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Reads lines of text from an {@link InputStream} through a fixed-size byte buffer.
 */
final class LineReader implements Closeable {
    /**
     * A null buffer marks this reader as closed. close() sets it and readLine() checks it.
     */
    private byte[] buf;
    private int bufferPos;
    private int bufferEnd;
    private final InputStream stream;
    final Charset charset;

    /**
     * Initializes a new instance of the <code>LineReader</code> class.
     *
     * @param stream {@link InputStream} to read from
     * @param charset {@link Charset} to be used
     */
    public LineReader(InputStream stream, Charset charset) {
        this(stream, 8192, charset);
    }

    /**
     * Constructs a new <code>LineReader</code>. The buffer always holds 8192 bytes.
     *
     * @param stream {@link InputStream} to read from
     * @param size the requested buffer size (not used)
     * @param charset {@link Charset} to be used
     */
    private LineReader(InputStream stream, int size, Charset charset) {
        super();
        if (stream == null || charset == null) {
            throw new NullPointerException();
        }
        // Only the charset equal to Encodings.SUPPORTED is accepted. Any other one is rejected
        // here, before any field is set.
        if (!charset.equals(Encodings.SUPPORTED)) {
             throw new IllegalArgumentException("Unsupported encoding");
        }
        this.stream = stream;
        this.charset = charset;
        this.buf = new byte[8192];
    }

    /**
     * Closes this reader and the underlying stream and releases the buffer.
     * Nothing is done if this reader has already been closed.
     *
     * @throws IOException if an error occurs while closing this reader.
     */
    @Override
    public final void close() throws IOException {
        // Locks on the stream, as readLine does, so close cannot run in the middle of a read.
        // Because buf is cleared first, a second close does nothing.
        synchronized (stream) {
            if (buf != null) {
                buf = null;
                stream.close();
            }
        }
    }

    /**
     * Returns the next line of text available from this reader.
     * <p/>
     * A line ends with {@code '\n'}; a {@code '\r'} directly before it is dropped as well.
     * <p/>
     * The string does not include the newline sequence.
     * <p/>
     *
     * @return the contents of the line.
     * @throws EOFException if the end of the stream is reached before a newline.
     * @throws IOException if this reader is closed or some other I/O error occurs.
     */
    public final String readLine() throws IOException {
        synchronized (stream) {
            if (buf == null) {
                throw new IOException("LineReader is closed");
            }
            // An empty buffer is refilled. At end of stream fill throws EOFException, so this
            // method never returns null.
            if (bufferPos >= bufferEnd) {
                fill();
            }
            // Search for next newline
            for (int charPos = bufferPos; charPos != bufferEnd; charPos++) {
                if (buf[charPos] == '\n') {
                    // A '\r' is dropped only when it sits in this buffer just before the '\n'. The
                    // charPos check keeps the index from going below bufferPos. Example: bytes
                    // "ab\r\n" at 0..3 give lineEnd 2, the line "ab" and bufferPos 4.
                    int lineEnd = (charPos != bufferPos && buf[charPos - 1] == '\r') ?
                                  charPos - 1 : charPos;
                    String res = new String(buf, bufferPos, lineEnd - bufferPos, charset.name());
                    bufferPos = charPos + 1;
                    return res;
                }
            }
            // Accumulate bytes until a newline is reached
            ByteArrayOutputStream out = new ByteArrayOutputStream(bufferEnd - bufferPos + 80) {
                @Override
                public final String toString() {
                    // A line that spans refills ends with the accumulated bytes. A '\r' at their
                    // end is dropped here, for example when '\r' ends one fill and '\n' starts the
                    // next.
                    int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e);// Should not happen
                    }
                }
            };
            do {
                out.write(buf, bufferPos, bufferEnd - bufferPos);
                // Mark unfilled
                bufferEnd = -1;
                fill();
                // Search for next newline
                for (int charPos = bufferPos; charPos != bufferEnd; charPos++) {
                    if (buf[charPos] == '\n') {
                        if (charPos != bufferPos) {
                            out.write(buf, bufferPos, charPos - bufferPos);
                        }
                        bufferPos = charPos + 1;// Eat the newline
                        return out.toString();
                    }
                }
            } while (true);
        }
    }

    /**
     * Reads new input data into the buffer.
     * @throws IOException
     */
    private void fill() throws IOException {
        // read may return fewer bytes than buf.length. Only -1 ends the stream.
        int result = stream.read(buf, 0, buf.length);
        if (result == -1) {
            throw new EOFException();
        }
        bufferPos = 0;
        bufferEnd = result;
    }
}
