package com.acme.labs.streamprocessing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Pipe;
import java.util.concurrent.FutureTask;

/**
 * Turns a blocking InputStream into a selectable pipe source. A reader thread copies the stream
 * into the pipe's sink end.
 */
public class StreamReaderAsPipeSource {
    /*
     * This is a user accessible source channel.
     */
    private Pipe pipe;

    /*
     * Represents the stream with the data.
     */
    private StreamReaderRunnable streamReader;

    /*
     * Reads the data from the stream and writes it to the pipe's sink end.
     */
    private Thread streamReaderThread;

    public StreamReaderAsPipeSource(InputStream in, int bufferSize, FutureTask<?> exitTask) throws IOException {
        pipe = Pipe.open();
        var tg = new ThreadGroup("stream-reader-group");
        // The non-daemon group and thread keep the JVM alive while the reader thread runs.
        tg.setDaemon(false);
        streamReader = new StreamReaderRunnable(in, pipe.sink(), bufferSize, exitTask);
        streamReaderThread = new Thread(tg, streamReader, "stream-reader-thread");
        streamReaderThread.setDaemon(false);
    }

    public StreamReaderAsPipeSource(InputStream in, int bufferSize) throws IOException {
        this (in, bufferSize, null);
    }

    public void start() {
        streamReaderThread.start();
    }

    public Pipe.SourceChannel getSource() {
        return pipe.source();
    }

    /**
     * NEW and WAITING throw IOException. TERMINATED gives false, and RUNNABLE, BLOCKED and
     * TIMED_WAITING give true.
     */
    boolean isRunning() throws IOException {
        var state = streamReaderThread.getState();

        switch (state) {
            default:
                throw new IOException(String.format("streamReaderThread: unknown thread state: %s.", state));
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
     * Simply close the reader's write end of the associated pipe.
     * The StreamReader will notice the closed channel and terminate.
     *
     * Also notice that we might need to explicitly close the input stream passed
     * so as to unblock a pending read on it (like with System.in.)
     */
    public void close() throws IOException {
        // The isOpen check makes a second close do nothing.
        Pipe.SinkChannel sink = pipe.sink();

        if (sink.isOpen())
            sink.close();
    }
}
