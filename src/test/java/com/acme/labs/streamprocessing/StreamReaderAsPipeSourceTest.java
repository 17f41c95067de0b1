/*
 * Tests StreamReaderAsPipeSource, which is given an InputStream, a chunk size of 1024 and an exit
 * task, exposes a readable source channel, and runs the exit task when it stops. One test checks
 * ordered, complete delivery; the other checks that close ends an endless stream.
 */
package com.acme.labs.streamprocessing;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class StreamReaderAsPipeSourceTest {
    @Test
    void forwardsTheWholeStreamInOrderThenRunsTheExitTask() throws Exception {
        // 10257 bytes is ten full 1024-byte chunks plus a 17-byte tail. The seeded Random makes
        // the data repeatable.
        byte[] data = new byte[10 * 1024 + 17];
        new Random(1).nextBytes(data);
        var exitTask = new FutureTask<>(() -> {}, null);
        var reader = new StreamReaderAsPipeSource(new ByteArrayInputStream(data), 1024, exitTask);
        reader.start();

        var received = ByteBuffer.allocate(data.length);
        // A single read may fill only part of the buffer, so it loops until all bytes have
        // arrived.
        while (received.hasRemaining())
            reader.getSource().read(received);

        assertArrayEquals(data, received.array());
        exitTask.get(5, TimeUnit.SECONDS);
    }

    @Test
    void closeStopsTheReaderAndRunsTheExitTask() throws Exception {
        // This stream never reaches EOF, so only close can end the reader.
        InputStream endless = new InputStream() {
            @Override
            public int read() {
                return 'x';
            }
        };
        var exitTask = new FutureTask<>(() -> {}, null);
        var reader = new StreamReaderAsPipeSource(endless, 1024, exitTask);
        // Close is called before start, and the exit task must still complete.
        reader.close();
        reader.start();

        exitTask.get(5, TimeUnit.SECONDS);
    }
}
