package com.acme.labs.streamprocessing;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class StreamWriterAsPipeSinkTest {
    @Test
    void writesEveryChunkInOrderAndRunsTheExitTaskAfterClose() throws Exception {
        byte[] data = new byte[3 * 3000];
        new Random(2).nextBytes(data);
        var out = new ByteArrayOutputStream();
        var exitTask = new FutureTask<>(() -> {}, null);
        var writer = new StreamWriterAsPipeSink(out, 1024, exitTask);
        writer.start();

        for (int from = 0; from < data.length; from += 3000) {
            var chunk = ByteBuffer.wrap(data, from, 3000);
            while (chunk.hasRemaining())
                writer.getSink().write(chunk);
        }
        writer.close();

        exitTask.get(5, TimeUnit.SECONDS);
        assertArrayEquals(data, out.toByteArray());
    }
}
