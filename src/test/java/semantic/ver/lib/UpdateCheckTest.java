/*
 * Checks the update lookup of SemanticVersion against a local HTTP server whose response body and
 * status the tests change between calls. Each test gets a fresh server on a free loopback port and
 * a local 1.1.0-beta.1 pointing at its version file. The tests cover synchronous, asynchronous and
 * periodic checks, what the stored newer version becomes after each kind of answer, and that a
 * version without a URL never checks.
 */
package semantic.ver.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import semantic.ver.lib.label.PrereleaseLabel;

/** Serves a version file on 127.0.0.1 for the checks. */
class UpdateCheckTest {

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads body and status while the test thread
     * changes them.
     */
    private volatile String body = "1.2.0";
    private volatile int status = 200;
    private SemanticVersion local;

    @BeforeEach
    void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/version.txt", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        local = SemanticVersion.prerelease(1, 1, 0, PrereleaseLabel.BETA, OptionalInt.of(1),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt");
    }

    @AfterEach
    void stopServer() {
        // Stopping the version first ends any periodic checks before their server goes away.
        local.stop();
        server.stop(0);
    }

    @Test
    void synchronousCheckFindsNewerVersion() {
        CompletableFuture<SemanticVersion> seen = new CompletableFuture<>();
        local.checkForUpdates(seen::complete);
        // getNow succeeds only because the one-argument check runs the callback on the calling
        // thread before returning, passing the version itself.
        assertSame(local, seen.getNow(null));
        assertEquals("1.2.0", local.newVersionAvailable().toString());
    }

    @Test
    void asynchronousCheckFindsNewerVersion() throws Exception {
        CompletableFuture<SemanticVersion> seen = new CompletableFuture<>();
        local.checkForUpdates(true, seen::complete);
        assertSame(local, seen.get(10, TimeUnit.SECONDS));
        assertEquals("1.2.0", local.newVersionAvailable().toString());
    }

    @Test
    void sameOlderOrUnparsableVersionGivesInvalid() {
        for (String online : new String[] {"1.1.0-beta.1", "1.0.0", "not a version"}) {
            // Seeding with 1.2.0 first makes a stored newer version exist, so the assertion shows
            // the second answer replacing it with INVALID rather than leaving it unset.
            body = "1.2.0";
            local.checkForUpdates(null);
            body = online;
            local.checkForUpdates(null);
            assertTrue(local.newVersionAvailable().isInvalid(), online);
        }
    }

    @Test
    void failedAnswersKeepOrClearTheResult() {
        local.checkForUpdates(null);
        // A 404 answer keeps the earlier 1.2.0 even though its body names a newer version.
        status = 404;
        body = "9.9.9";
        local.checkForUpdates(null);
        assertEquals("1.2.0", local.newVersionAvailable().toString());

        // With the server stopped the connection fails, and that clears the stored result to
        // INVALID.
        server.stop(0);
        local.checkForUpdates(null);
        assertTrue(local.newVersionAvailable().isInvalid());
    }

    @Test
    void asynchronousCheckWaitsForARunningSynchronousOne() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        server.createContext("/slow.txt", exchange -> {
            arrived.countDown();
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        SemanticVersion slow = SemanticVersion.stable(1, 0, 0,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.txt");
        // The gate holds the synchronous check inside the handler, so the asynchronous one starts
        // while the synchronous one is still running.
        Thread sync = new Thread(() -> slow.checkForUpdates(null));
        sync.start();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        CompletableFuture<SemanticVersion> seen = new CompletableFuture<>();
        slow.checkForUpdates(true, seen::complete);
        gate.countDown();
        sync.join();
        // Even after the synchronous check has finished, the asynchronous callback is not called
        // within a second.
        assertThrows(TimeoutException.class, () -> seen.get(1, TimeUnit.SECONDS));
    }

    @Test
    void versionWithoutUrlNeverChecks() {
        SemanticVersion parsed = SemanticVersion.parse("1.0.0");
        CompletableFuture<SemanticVersion> seen = new CompletableFuture<>();
        parsed.checkForUpdates(seen::complete);
        // Neither the one-off nor the periodic check calls back when the version was parsed and so
        // has no URL.
        parsed.checkForUpdatesEvery(3, seen::complete);
        assertFalse(seen.isDone());
        assertTrue(parsed.newVersionAvailable().isInvalid());
    }

    @Test
    void periodicCheckRunsAtOnceAndAfterItsPeriodUntilStopped() throws Exception {
        CopyOnWriteArrayList<Long> calls = new CopyOnWriteArrayList<>();
        long start = System.nanoTime();
        local.checkForUpdatesEvery(1, v -> calls.add(System.nanoTime()));
        long deadline = start + TimeUnit.SECONDS.toNanos(8);
        while (calls.size() < 2 && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        local.stop();
        assertEquals(2, calls.size());
        assertTrue(calls.get(0) - start < TimeUnit.SECONDS.toNanos(2), "first call at once");
        // With an argument of 1 the second call comes at least about three seconds after the
        // first; the 2900 ms bound leaves room for timer slack.
        assertTrue(calls.get(1) - calls.get(0) >= TimeUnit.MILLISECONDS.toNanos(2900), "period of at least 3 s");
        assertEquals("1.2.0", local.newVersionAvailable().toString());

        // Waiting past another period after stop checks that no further callback arrives.
        Thread.sleep(3500);
        assertEquals(2, calls.size());
    }
}
