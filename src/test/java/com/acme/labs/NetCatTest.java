/*
 * Runs NetCat as a separate JVM process against a loopback port and checks its exit status, its
 * stderr and the bytes it moves between stdin, the socket and stdout. Each test uses a
 * ServerSocket on an ephemeral port as the peer. CompletableFuture tasks play the server side and
 * drain the child's output streams so the test never stalls on a full pipe. Three cases are
 * covered: a refused connection, a whole request and reply ending when the server closes, and
 * stdin being forwarded while the server floods the connection.
 */
package com.acme.labs;

import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetCatTest {
    /**
     * Uses the java executable of the JVM running the tests and its classpath, so the child finds
     * NetCat, and passes host and port as the program's two arguments.
     */
    private static Process startNetCat(int port) throws Exception {
        var java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Interpreted only, so that a server that keeps sending stays ahead of NetCat's reads.
        return new ProcessBuilder(java, "-Xint", "-cp", System.getProperty("java.class.path"),
                NetCat.class.getName(), "127.0.0.1", Integer.toString(port)).start();
    }

    @Test
    void refusedConnectionExitsWithStatusOne() throws Exception {
        int port;
        // Binding port 0 yields a free port; closing the socket right away leaves nothing
        // listening there, so NetCat's connect is refused.
        try (var unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = unused.getLocalPort();
        }
        var netCat = startNetCat(port);
        // Closing stdin leaves the child no pending input, so only the connection failure decides
        // how it ends.
        netCat.getOutputStream().close();

        // Reading stderr to EOF before waitFor keeps the child from blocking on a full stderr
        // pipe.
        var stderr = new String(netCat.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(netCat.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, netCat.exitValue());
        assertTrue(stderr.contains("java.net.ConnectException"), stderr);
    }

    @Test
    void sendsStdinAndPrintsTheWholeReplyThenExitsZeroWhenTheServerCloses() throws Exception {
        var request = "first line\nsecond line\n";
        var reply = new ByteArrayOutputStream();
        // Each line is 16 bytes, so the reply is 32000 bytes, sent below as seven 4096-byte writes
        // and a final 3328-byte one.
        for (int i = 0; i < 2000; i++)
            reply.write(String.format("reply line %04d\n", i).getBytes(StandardCharsets.UTF_8));

        try (var server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            var received = CompletableFuture.supplyAsync(() -> {
                try (Socket client = server.accept()) {
                    var in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    // The server reads both request lines before replying. Closing the client
                    // socket when the try block ends is what the test expects to make NetCat exit
                    // with status 0.
                    var got = in.readLine() + "\n" + in.readLine() + "\n";
                    var bytes = reply.toByteArray();
                    for (int from = 0; from < bytes.length; from += 4096) {
                        client.getOutputStream().write(bytes, from, Math.min(4096, bytes.length - from));
                        client.getOutputStream().flush();
                    }
                    return got;
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            var netCat = startNetCat(server.getLocalPort());
            // stderr is drained concurrently while the main thread reads stdout to EOF, so neither
            // pipe can fill and stall the child.
            var stderr = CompletableFuture.supplyAsync(() -> drain(netCat.getErrorStream()));
            netCat.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            netCat.getOutputStream().close();

            var stdout = netCat.getInputStream().readAllBytes();
            assertTrue(netCat.waitFor(30, TimeUnit.SECONDS));
            assertEquals(request, received.get(30, TimeUnit.SECONDS));
            assertArrayEquals(reply.toByteArray(), stdout);
            // The stderr text serves as the failure message if the exit status is not 0.
            assertEquals(0, netCat.exitValue(), stderr.get());
        }
    }

    @Test
    void sendsStdinWhileTheServerKeepsSending() throws Exception {
        try (var server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Completes once nine 1 MiB writes (sent 0 through 8) have gone out, or as soon as a
            // write fails, so the wait below cannot hang on a stalled flood.
            var flooding = new CompletableFuture<Void>();
            var received = CompletableFuture.supplyAsync(() -> {
                try (Socket client = server.accept()) {
                    // The flood runs on its own task until a write throws, for example when the
                    // client socket is closed after readLine returns.
                    CompletableFuture.runAsync(() -> {
                        try {
                            for (int sent = 0; ; sent++) {
                                client.getOutputStream().write(new byte[1 << 20]);
                                if (sent == 8)
                                    flooding.complete(null);
                            }
                        }
                        catch (Exception e) {
                            flooding.complete(null);
                        }
                    });
                    // A 10-second read timeout turns a stalled NetCat into an exception whose text
                    // becomes the result, so the assertion below fails with it.
                    client.setSoTimeout(10000);
                    return new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
                }
                catch (Exception e) {
                    return e.toString();
                }
            });

            var netCat = startNetCat(server.getLocalPort());
            // NetCat's stdout is drained so it can keep consuming the flood.
            CompletableFuture.runAsync(() -> drain(netCat.getInputStream()));
            var stderr = CompletableFuture.supplyAsync(() -> drain(netCat.getErrorStream()));
            // stdin is written only once the flood is under way, so the test checks forwarding
            // while data is still arriving.
            flooding.get(30, TimeUnit.SECONDS);
            netCat.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
            netCat.getOutputStream().close();

            assertEquals("hello", received.get(30, TimeUnit.SECONDS));
            assertTrue(netCat.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, netCat.exitValue(), stderr.get());
        }
    }

    /**
     * Reads the stream to EOF as UTF-8 text and wraps checked exceptions, so it can run inside
     * CompletableFuture suppliers.
     */
    private static String drain(InputStream in) {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
