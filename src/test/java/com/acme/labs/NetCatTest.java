package com.acme.labs;

import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetCatTest {
    private static Process startNetCat(int port) throws Exception {
        var java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                NetCat.class.getName(), "127.0.0.1", Integer.toString(port)).start();
    }

    @Test
    void refusedConnectionExitsWithStatusOne() throws Exception {
        int port;
        try (var unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = unused.getLocalPort();
        }
        var netCat = startNetCat(port);
        netCat.getOutputStream().close();

        var stderr = new String(netCat.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(netCat.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, netCat.exitValue());
        assertTrue(stderr.contains("java.net.ConnectException"), stderr);
    }
}
