package com.acme.labs.streamprocessing;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Pipe;
import java.util.concurrent.FutureTask;

/**
 * Turns an OutputStream into a selectable pipe sink. A writer thread drains the pipe's source end
 * into the stream.
 */
public class StreamWriterAsPipeSink {
    /*
     * This is a user exposed pipe sink channel.
     */
    private Pipe pipe;

    /*
     * Represents the stream with the data.
     */
    private StreamWriterRunnable streamWriter;

    /*
     * Reads the data from the pipe's source end and writes it onto out.
     */
    private Thread streamWriterThread;

    public StreamWriterAsPipeSink(OutputStream out, int bufferSize, FutureTask<?> exitTask) throws IOException {
        pipe = Pipe.open();
        var tg = new ThreadGroup("stream-writer-group");
        // The non-daemon group and thread keep the JVM alive while the writer thread runs, even
        // after the main thread finishes.
        tg.setDaemon(false);
        streamWriter = new StreamWriterRunnable(pipe.source(), out, bufferSize, exitTask);
        streamWriterThread = new Thread(tg, streamWriter, "stream-writer-thread");
        streamWriterThread.setDaemon(false);
    }

    public StreamWriterAsPipeSink(OutputStream out, int bufferSize) throws IOException {
        this (out, bufferSize, null);
    }

    public void start() {
        streamWriterThread.start();
    }

    public Pipe.SinkChannel getSink() {
        return pipe.sink();
    }

    /**
     * NEW and WAITING throw IOException. TERMINATED gives false, and RUNNABLE, BLOCKED and
     * TIMED_WAITING give true.
     */
    boolean isRunning() throws IOException {
        var state = streamWriterThread.getState();

        switch (state) {
            default:
                throw new IOException(String.format("streamWriterThread: unknown thread state: %s.", state));
            case RUNNABLE:
            case BLOCKED:
            case TIMED_WAITING:
                break;

            case TERMINATED:
                return false;
        }

        return true;
    }

    /*
     * Simply close the write end of the sink pipe: the StreamWriter will wind up receiving an 'EOF'.
     */
    public void close() throws IOException {
        // Closing the sink makes the writer thread's read return -1 once buffered data is drained.
        // The isOpen check makes repeated calls do nothing.
        Pipe.SinkChannel sink = pipe.sink();

        if (sink.isOpen())
            sink.close();
    }
}
