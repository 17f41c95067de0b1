/*
 * Tests StreamWriterAsPipeSink, which wraps an OutputStream with a 1024 size and an optional exit
 * task and exposes a writable sink channel. The first test pushes 9000 bytes through it and
 * expects them in order, with the exit task done after close. The second test expects sink writes
 * to throw IOException once the stream fails, rather than block.
 */
package com.acme.labs.streamprocessing;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class StreamWriterAsPipeSinkTest {
    @Test
    void writesEveryChunkInOrderAndRunsTheExitTaskAfterClose() throws Exception {
        // The 9000 bytes go in three 3000-byte chunks, each about three times the 1024 size.
        byte[] data = new byte[3 * 3000];
        new Random(2).nextBytes(data);
        var out = new ByteArrayOutputStream();
        var exitTask = new FutureTask<>(() -> {}, null);
        var writer = new StreamWriterAsPipeSink(out, 1024, exitTask);
        writer.start();

        for (int from = 0; from < data.length; from += 3000) {
            var chunk = ByteBuffer.wrap(data, from, 3000);
            // A write may accept only part of the chunk, so it repeats until the chunk is used up.
            while (chunk.hasRemaining())
                writer.getSink().write(chunk);
        }
        writer.close();

        // Waiting for the exit task before comparing ensures every byte has reached the
        // ByteArrayOutputStream.
        exitTask.get(5, TimeUnit.SECONDS);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void writesToTheSinkFailOnceTheOutputStreamFails() throws Exception {
        var out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Every byte written fails, so the sink's first forward attempt breaks.
                throw new IOException("output stream is broken");
            }
        };
        var writer = new StreamWriterAsPipeSink(out, 1024);
        writer.start();

        // The preemptive 10-second limit makes the test fail instead of hang if sink writes block
        // once the pipe fills.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, () -> {
            while (true)
                writer.getSink().write(ByteBuffer.allocate(1024));
        }));
    }
}
