package com.acme.labs.streamprocessing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.concurrent.FutureTask;

/**
 * Copies a blocking InputStream into a non-blocking channel in chunks of at most bufferSize bytes,
 * then runs the optional exit task.
 */
public class StreamReaderRunnable implements Runnable {
    private InputStream/* provided by the user */ in;
    private WritableByteChannel/* injected by the user */ out;

    /*
     * We're using a bytes[] + ByteBuffer for passing data through the channel. This ought to be
     * at least 'reasonably' efficient.
     */
    private byte[] bytes;
    private ByteBuffer buffer;

    /*
     * An eventual instance of a 'user exit task'.
     */
    private FutureTask<?> exitTask;

    /*
     * Note that the user provides the actual Pipe write end ; thus the user may use
     * a specialised instance of the WritableByteChannel as provided by the Pipe
     * class, of course.
     */
    public StreamReaderRunnable (InputStream in, WritableByteChannel out, int bufferSize, FutureTask<?> exitTask)
    throws IOException {
        /*
         * The ability to set out in non blocking mode is vital, of course.
         */
        ((SelectableChannel) out).configureBlocking (false);

        this.in = in;
        this.out = out;

        // bytes and buffer share one array. in.read fills bytes, and buffer writes those same
        // bytes, so nothing is copied.
        bytes = new byte[bufferSize];
        buffer = ByteBuffer.wrap(bytes);

        this.exitTask = exitTask;
    }

    public StreamReaderRunnable (InputStream in, WritableByteChannel out, int bufferSize)
    throws IOException {
        this (in, out, bufferSize, null);
    }

    private void runExitTask () {
        if (this.exitTask != null)
            this.exitTask.run();
    }

    /*
     * Swallow IOExceptions and run the exit task in any case.
     */
    @Override
    public void run () {
        try {
            run0 ();
        }
        catch (IOException e) {
            // Fall through to the exit task.
        }

        // The exit task runs after a normal return or a swallowed IOException. An unchecked
        // exception from run0 skips it.
        runExitTask ();
    }

    /*
     * Reads from the (blocking) input stream and forwards each chunk to the non-blocking
     * 'out' channel, waiting on a selector until it becomes writable.
     */
    private void run0 () throws IOException {
        final Selector selector = Selector.open ();

        /*
         * Monitor the underlying 'out' channel.
         */
        ((SelectableChannel) out).register (selector, SelectionKey.OP_WRITE);

        /*
         * Read data from the input stream and pass it on to the 'out' channel.
         */
        while (true) {
            // This blocks until input arrives. -1 means end of stream. 0 can only come from a
            // zero-length buffer, and it also ends the loop.
            int count = in.read (bytes);

            if (count <= 0) {
                /*
                 * End of the input stream (or an empty read).
                 */
                return;
            }

            System.err.printf ("DEBUG: read %d bytes\n", count);

            /*
             * Prepare the write buffer (ugly but fast.)
             */
            buffer.clear().limit(count);

            if (!out.isOpen())
                return;

            // Loops until the whole chunk is written. Each write may take only part of it when the
            // pipe is full.
            while (true) {
                /*
                 * Not blocking forever on underlying out channel.
                 */
                int nKeys = selector.select (1000 /* milliseconds */);

                /*
                 * Check what is selected - note that OF COURSE we expect the destination channel.
                 */
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();

                if (!it.hasNext()) {
                    /*
                     * See if still alive before making another attempt to write.
                     */

                    if (!out.isOpen()) {
                        assert (selector.keys().size() == 0);
                        return;
                    }
                }
                else {
                    assert (nKeys == 1);
                    assert (it.hasNext());

                    SelectionKey key = it.next();
                    it.remove();

                    int readyOps = key.readyOps();

                    assert ((readyOps & SelectionKey.OP_WRITE) != 0);
                    assert (out == key.channel());

                    /*
                     * Write to out channel, chunk up if necessary.
                     */
                    try {
                        // The write may be partial. The remaining bytes are written on a later
                        // pass.
                        out.write(buffer);
                    }
                    catch (IOException s) {
                        // A failed write closes out, so the pipe's source end sees EOF.
                        out.close();
                        return;
                    }
                }

                /*
                 * ...until the whole chunk has been written.
                 */
                if (buffer.remaining() <= 0)
                    break;
            }
        }
    }
}
