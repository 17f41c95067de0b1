package com.acme.labs.streamprocessing;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.FutureTask;

/**
 * Copies a non-blocking channel onto a blocking OutputStream in chunks of at most bufferSize
 * bytes, then runs the optional exit task.
 */
public class StreamWriterRunnable implements Runnable {
    private ReadableByteChannel/* injected by the user */ in;
    private OutputStream/* provided by the user */ out;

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

    public StreamWriterRunnable (ReadableByteChannel in, OutputStream out, int bufferSize, FutureTask<?> exitTask)
    throws IOException {
        /*
         * The ability to set in in non blocking mode is vital, of course.
         */
        ((SelectableChannel) in).configureBlocking (false);

        this.in = in;
        this.out = out;

        // buffer wraps bytes, so what in.read puts in buffer is written out straight from bytes.
        bytes = new byte[bufferSize];
        buffer = ByteBuffer.wrap(bytes);

        this.exitTask = exitTask;
    }

    public StreamWriterRunnable (ReadableByteChannel in, OutputStream out, int bufferSize)
    throws IOException {
        this (in, out, bufferSize, null);
    }

    private void runExitTask () {
        if (exitTask != null)
            exitTask.run();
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

        runExitTask ();
    }

    /*
     * Waits on a selector for the non-blocking 'in' channel and copies whatever arrives
     * onto the output stream.
     */
    private void run0 () throws IOException {
        final Selector selector = Selector.open ();

        /*
         * Monitor the underlying 'in' channel.
         */
        ((SelectableChannel) in).register (selector, SelectionKey.OP_READ);

        /*
         * Asynchronously read data from our (public) source channel.
         */
        while (true) {
            /*
             * Not blocking forever on underlying in channel.
             */
            int nKeys = selector.select (1000 /* milliseconds */);

            /*
             * Check what is selected - note that OF COURSE we expect the source channel.
             */
            Iterator<SelectionKey> it = selector.selectedKeys().iterator();

            // The select timed out with nothing ready, so it selects again. The loop ends only at
            // EOF or on a write failure.
            if (!it.hasNext()) {
                /*
                 * Not closed for business yet.
                 */
                assert (in.isOpen());
                continue;
            }

            assert (nKeys == 1);
            assert (it.hasNext());

            SelectionKey key = it.next();
            it.remove();

            int readyOps = key.readyOps();

            assert ((readyOps & SelectionKey.OP_READ) != 0);
            assert (in == key.channel());

            /*
             * Try to read as much as we can.
             */
            this.buffer.clear();
            // A non-blocking read may return 0, which writes an empty chunk.
            int count = in.read (this.buffer);

            if (count < 0) {
                /*
                 * End of stream: the sink end of the pipe was closed.
                 */
                return;
            }

            /*
             * Write to out stream, chunk up if necessary.
             */
            try {
                // Writes only the first count bytes of the shared array.
                out.write (bytes, 0 /* from */, count);
                // A flush after each chunk makes data appear on out as it arrives, not when a
                // stream buffer fills.
                out.flush ();
            }
            catch (IOException s) {
                // Close the output stream as it's not working, and our end of the pipe so that writes to the sink fail.
                out.close();
                // Closing the selector and the source end after out fails makes later writes into
                // the pipe's sink end throw IOException.
                selector.close();
                in.close();
                return;
            }
        }
    }
}
