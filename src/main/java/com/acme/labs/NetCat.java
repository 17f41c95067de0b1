package com.acme.labs;

import com.acme.labs.streamprocessing.StreamReaderAsPipeSource;
import com.acme.labs.streamprocessing.StreamWriterAsPipeSink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static java.nio.channels.SelectionKey.OP_READ;
import static java.nio.channels.SelectionKey.OP_WRITE;

/**
 * Relays bytes between a TCP socket and stdin/stdout on one selector thread. Stdin and stdout sit
 * behind pipes fed by helper threads, so all three channels can be selected.
 */
public class NetCat {
    private SelectableChannel socketChannel;
    private SelectableChannel stdinChannel;
    private SelectableChannel stdoutChannel;

    private SelectionKey socketKey = null;
    private SelectionKey stdinKey = null;
    private SelectionKey stdoutKey = null;

    private LinkedList<FutureTask<?>> socketTasks;
    private LinkedList<FutureTask<?> > stdoutTasks;
    private LinkedList<ByteBuffer> socketOutChunks;
    private LinkedList<ByteBuffer> stdoutOutChunks;

    /*
     * Processing StdIn using a stateful "automagic" processor.
     */
    private StreamReaderAsPipeSource streamReader;

    /*
     * Processing StdOut using a stateful "automagic" processor.
     */
    private StreamWriterAsPipeSink streamWriter;

    /*
     * We keep (one) queue for the socket channel and another (one) for the stdout stream.
     * Both queues are only touched from the selector loop, so no locking is needed.
     */
    private void enqueueSocketTask(Callable<Void> op) {
        socketTasks.add(new FutureTask<>(op));
    }

    private void enqueueStdoutTask(Callable<Void> op) {
        stdoutTasks.add(new FutureTask<>(op));
    }

    /**
     * Writes the shared chunk list in order until a write is partial or the list is empty. Any
     * IOException ends the process with status 1.
     */
    private class OP_flush implements Callable<Void> {
        private final WritableByteChannel ch;
        private final LinkedList<ByteBuffer> chunks;

        OP_flush(WritableByteChannel ch, LinkedList<ByteBuffer> chunks) {
            this.ch = ch;
            this.chunks = chunks;
        }

        /**
         * The channel must also be writable, as the socket and the pipe sink are, or the cast
         * throws ClassCastException.
         */
        OP_flush(SelectableChannel ch, LinkedList<ByteBuffer> chunks) {
            this ((WritableByteChannel) ch, chunks);
        }

        @Override
        public Void call() {
            while (true) {
                var b = chunks.peek();

                if (b == null)
                    break;

                try {
                    var count = ch.write(b);

                    // A chunk leaves the list only once fully written, so a partial write keeps it
                    // at the head and byte order is kept.
                    if (b.remaining() <= 0) {
                        assert count == b.position();
                        chunks.remove();
                        continue;
                    }
                }
                catch (IOException s) {
                    s.printStackTrace();
                    System.exit(1);
                }
                // A partial write means the channel is full. The remaining chunks wait for the
                // next writable event.
                break;
            }

            return null;
        }
    }

    /*
     * Connect to the remote server, then switch the channel to non-blocking mode.
     */
    public void setupSocketChannel(String host, int port) throws Exception {
        SocketChannel sch = SocketChannel.open();
        // The connect runs before configureBlocking(false), so it completes here and finishConnect
        // is never needed.
        sch.connect(new InetSocketAddress(host, port));
        sch.configureBlocking(false);
        socketChannel = sch;
    }

    /*
     * Expose stdin as a selectable pipe source fed by a reader thread.
     */
    public void setupStdinChannel() throws Exception {
        streamReader = new StreamReaderAsPipeSource(System.in, 1024);
        streamReader.start();
        stdinChannel = streamReader.getSource();
        stdinChannel.configureBlocking(false);
    }

    /*
     * Expose stdout as a selectable pipe sink drained by a writer thread.
     */
    public void setupStdoutChannel() throws Exception {
        // The writer thread runs this exit task when it stops, whether at pipe EOF or after an
        // IOException, so the process exits with status 0.
        streamWriter = new StreamWriterAsPipeSink(System.out, 1024, new FutureTask<>(() -> System.exit(0), null));
        streamWriter.start();
        stdoutChannel = streamWriter.getSink();
        stdoutChannel.configureBlocking(false);
    }

    public void doit(String host, int port) throws Exception {
        /*
         * Create a selector to multiplex up to three channels.
         */
        Selector selector = Selector.open();

        /*
         * Create a socket channel to the host/port.
         */
        setupSocketChannel (host, port);

        /*
         * Create an input channel to StdIn.
         */
        setupStdinChannel ();

        /*
         * Create an output channel to StdOut.
         */
        setupStdoutChannel ();

        /*
         * Register the channels with the selector.
         */
        this.socketKey = socketChannel.register (selector, OP_READ);
        this.stdinKey  = stdinChannel.register  (selector, OP_READ   /* no OP_WRITE */);
        // Interest 0 keeps stdout out of the selected set until processSocket has chunks for it
        // and sets OP_WRITE.
        this.stdoutKey = stdoutChannel.register (selector, 0         /* no OP_READ or OP_WRITE */);

        socketTasks = new LinkedList<> ();
        stdoutTasks = new LinkedList<> ();

        socketOutChunks = new LinkedList<> ();
        stdoutOutChunks = new LinkedList<> ();

        /*
         * Infinite loop going over selected messages.
         */
        while (true) {
            // A 5000 ms timeout with no ready keys only logs and selects again.
            int nKeys = selector.select (5000);

            if (nKeys == 0) {
                // Timeout.
                System.err.println ("timeout");
                continue;
            }

            /*
             * Loop on selection keys.
             */
            for (var it = selector.selectedKeys().iterator(); it.hasNext();) {
                /*
                 * Get selection key.
                 */
                SelectionKey key = it.next();

                /*
                 * Remove it from the selected set.
                 */
                it.remove();

                /*
                 * Dispatch on the channel the event is for.
                 */
                if (key == socketKey)
                    processSocket (key);
                else if (key == stdinKey)
                    processStdin (key);
                else if (key == stdoutKey)
                    processStdout (key);
                else
                    throw new RuntimeException("exhaustion");
            }
        }
    }

    public void processSocket (SelectionKey key) throws IOException {
        var readyOps = key.readyOps();

        // One read takes at most 1024 bytes. A larger server message arrives over several read
        // events.
        ByteBuffer/* A */ buffer = ByteBuffer.allocate (1024);

        if ((readyOps & OP_READ) != 0) {
            //
            // Drain what socket has for NetCat to handle.
            //
            ReadableByteChannel channel = (ReadableByteChannel) key.channel();

            buffer.clear();

            var count = channel.read(buffer);

            if (count < 0) {
                /*
                 * The server is done: stop selecting the socket and let processStdout flush what is left.
                 */
                key.cancel();
                // OP_WRITE makes processStdout run even with an empty queue, so it can close the
                // writer once the socket key is invalid.
                stdoutKey.interestOps(OP_WRITE);
                return;
            }

            buffer.flip();

            // The chunk gets its own array of exactly count bytes. A 300-byte read becomes a
            // 300-byte chunk.
            byte[] b = new byte[count];

            System.arraycopy(buffer.array(), 0, b, 0, count);

            /*
             * Buffer in chunk mode so as to allow wrap/unwrap operations (accordingly using ByteBuffer
             * next to A.)
             */
            stdoutOutChunks.add (ByteBuffer.wrap(b));

            /*
             * Allows for further write calls on the Stdout.
             */
            enqueueStdoutTask(new OP_flush(stdoutChannel, stdoutOutChunks));
            stdoutKey.interestOps(SelectionKey.OP_WRITE);
        }
        if ((readyOps & OP_WRITE) != 0) {
            /*
             * Flush what we can, that is if we have something.
             */
            var task = socketTasks.poll();

            // Every queued task flushes the same chunk list, so after the first one the others
            // find the list empty or carry on from the head.
            if (task != null) {
                do {
                    task.run();
                    task = socketTasks.poll();
                }
                while (task != null);

                //
                // In the event the last run left data unwritten then re-enqueue the handler.
                //
                if (socketOutChunks.size() > 0)
                    enqueueSocketTask(new OP_flush(socketChannel, socketOutChunks));
            } else {
                // An empty queue clears OP_WRITE. A connected socket is almost always writable, so
                // leaving it set would wake the selector on every pass.
                socketKey.interestOps(OP_READ);
            }
        }
        else if ((readyOps & OP_READ) == 0)
            throw new RuntimeException("exhaustion");
    }

    public void processStdin (SelectionKey key) throws IOException {
        var readyOps = key.readyOps();

        ByteBuffer/* A */ buffer = ByteBuffer.allocate (1024);

        if ((readyOps & OP_READ) != 0) {
            //
            // Drain what stdin has for NetCat to handle.
            //
            ReadableByteChannel channel = (ReadableByteChannel) key.channel();

            buffer.clear();

            var count = channel.read(buffer);

            // This IOException leaves doit, and main then prints it and exits with status 1.
            if (count < 0)
                throw new IOException("stdin channel eof");

            buffer.flip();

            byte[] b = new byte[count];

            System.arraycopy(buffer.array(), 0, b, 0, count);

            /*
             * Buffer in chunk mode so as to allow wrap/unwrap operations (accordingly using ByteBuffer
             * next to A.)
             */
            socketOutChunks.add(ByteBuffer.wrap(b));

            /*
             * Allows for further write calls on the socket.
             */
            enqueueSocketTask(new OP_flush (socketChannel, socketOutChunks));
            // OP_READ stays set next to OP_WRITE so server data is still read while stdin data
            // waits to be sent.
            socketKey.interestOps(OP_READ | OP_WRITE);
        }
        else
            throw new RuntimeException("exhaustion");
    }

    public void processStdout (SelectionKey key) throws IOException {
        /*
         * Flush what we can, that is if we have something.
         */
        var task = stdoutTasks.poll();

        if (task != null) {
            do {
                task.run();
                task = stdoutTasks.poll();
            }
            while (task != null);

            //
            // In the event the last run left data unwritten then re-enqueue the handler.
            //
            if (stdoutOutChunks.size() > 0)
                enqueueStdoutTask(new OP_flush(stdoutChannel, stdoutOutChunks));
        } else {
            // Clearing interest stops repeated wakeups. Closing the writer's sink gives its thread
            // EOF, and its exit task ends the process.
            stdoutKey.interestOps(0);

            /*
             * Nothing left for stdout and the socket is done: the writer's exit task ends the process.
             */
            if (!socketKey.isValid())
                streamWriter.close();
        }
    }

    public static void main (String args[]) {
        // parse args[0], args[1] ... note of course that this is just a PoC.

        String host = args[0];
        // Expects the host in args[0] and the port in args[1].
        int port = Integer.parseInt(args[1]);

        try {
            final NetCat netCat = new NetCat ();
            netCat.doit (host, port);
        }
        catch (Exception s) {
            s.printStackTrace();
            System.exit(1);
        }
    }
}
