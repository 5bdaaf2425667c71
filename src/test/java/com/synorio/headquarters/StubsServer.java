/*
 * Runs the stub server as a child JVM, using the test's own java binary and class path. The
 * keystore, the WoT data file and the bind address are passed as system properties that can be
 * overridden. restart blocks until the child prints its ready line, for at most 30 seconds, while
 * a daemon thread keeps reading the child's output. restart, stop and the shutdown hook share the
 * static process field, and the synchronized methods let only one restart or stop run at a time.
 */
package com.synorio.headquarters;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/server (the backend replacement and the WoT stand-in) in its own process, as a
 * device would find them on the network. Its output goes to target/stubs/server.log.
 */
public final class StubsServer {

    private static Process process;

    private StubsServer() {
    }

    /** Starts a fresh server, so that a test class begins with the server's state empty. */
    public static synchronized void restart() throws Exception {
        // Any earlier server is stopped first so its ports are free for the new one.
        stop();
        String stubs = System.getProperty("stubs.dir", "stubs");
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Dstubs.keystore=" + System.getProperty("stubs.keystore", "target/stubs/server.jks"),
                "-Dstubs.wot=" + stubs + File.separator + "wot.json",
                "-Dstubs.address=" + System.getProperty("stubs.address", "127.0.0.1"),
                "stubserver.StubServer").redirectErrorStream(true);
        process = pb.start();
        // A final local copy, because the lambda needs one and process may be replaced by a later
        // restart.
        final Process p = process;
        final CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // Repeated ready lines are harmless: the latch stays at zero.
                    if (line.contains("stubs server ready"))
                        ready.countDown();
                    if (System.getProperty("stubs.verbose") != null)
                        System.out.println("[stubs] " + line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // isAlive also catches a child that printed its ready line and then exited.
        if (!ready.await(30, TimeUnit.SECONDS) || !p.isAlive())
            throw new IllegalStateException("stubs server did not start (are ports 443, 8000 free?)");
    }

    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Waits up to 10 seconds for the child to exit; the field is cleared either way.
            process.waitFor(10, TimeUnit.SECONDS);
            process = null;
        }
    }

    static {
        // At JVM exit any server still running is killed, so none is left holding the ports.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (process != null)
                process.destroyForcibly();
        }));
    }
}
