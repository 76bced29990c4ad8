/*
 * Tests drive a Fetcher against a local HttpServer that queues each request to /v2/resources/packs
 * unanswered, so each test answers the requests itself in the order the Fetcher makes them.
 * startServer binds a free port and points the api.url property at it before any Fetcher is made.
 * stop then requires ThreadManager.join to finish within PROMPT before the server is stopped. next
 * waits up to PROMPT for the next queued request and fails the test if none comes.
 */
package me.cynevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.cynevex.record.Metadata;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FetcherTest {
	/**
	 * One bound for every wait here: polling for a request, join, polling the log and waiting for
	 * the child process to exit.
	 */
	private static final Duration PROMPT = Duration.ofSeconds(10L);
	/**
	 * Filled by the server's handler thread and drained by the test thread.
	 */
	private final BlockingQueue<HttpExchange> exchanges = new LinkedBlockingQueue<>();
	private HttpServer server;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Requests wait in the queue unanswered until the test answers them.
		server.createContext("/v2/resources/packs", exchanges::add);
		server.start();
		// The INT test passes this same address to its child JVM as -Dapi.url.
		System.setProperty("api.url", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterEach
	void stop() {
		// Each Fetcher started here now sleeps or waits for an answer: join must end it promptly.
		assertTimeoutPreemptively(PROMPT, ThreadManager::join);
		server.stop(0);
	}

	private HttpExchange next() throws InterruptedException {
		final HttpExchange exchange = exchanges.poll(PROMPT.toSeconds(), TimeUnit.SECONDS);
		assertNotNull(exchange, "no request within " + PROMPT);
		return exchange;
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		// A length of -1 sends no body, so an empty body writes nothing after the headers.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	void watchesThroughRateLimitAndLogsPacks() throws Exception {
		final PrintStream err = System.err;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			ThreadManager.startVirtualThread(new Fetcher(Metadata.load()));
			// Retry-After 0 lets the Fetcher ask again at once, so the second request arrives well
			// within PROMPT.
			final HttpExchange limited = next();
			limited.getResponseHeaders().set("Retry-After", "0");
			answer(limited, 429, new byte[0]);

			final HttpExchange packs = next();
			assertEquals("packs-watcher/1.0.0", packs.getRequestHeaders().getFirst("User-Agent"));
			answer(packs, 200, Files.readAllBytes(Path.of("stubs/packs.json")));
			// Polls the captured log every 10 ms until the printed APIResponse shows success=true.
			assertTimeoutPreemptively(PROMPT, () -> {
				while (!log.toString().contains("APIResponse[success=true")) Thread.sleep(10L);
			});
		} finally {
			// Restored in finally so that a failed wait does not leave stderr captured for later
			// tests.
			System.setErr(err);
		}
		// Both pack ids from stubs/packs.json must appear in the log.
		assertTrue(log.toString().contains("ResourcePack[id=classic") && log.toString().contains("ResourcePack[id=modern"), log::toString);
	}

	@Test
	void waitsAfterIOError() throws Exception {
		ThreadManager.startVirtualThread(new Fetcher(Metadata.load()));
		// A connection closed with no answer: the client retries a GET once by itself, so the
		// second close is the one whose IOException reaches the Fetcher.
		next().close();
		next().close();
		// Two seconds with no new request shows the Fetcher waits after an IOException instead of
		// retrying at once.
		assertNull(exchanges.poll(2L, TimeUnit.SECONDS), "asked again at once after an I/O error");
	}

	@Test
	void mainExitsWithZeroOnInt() throws Exception {
		// env resets INT, which a shell ignores in background jobs; java keeps an ignored INT.
		final Process main = new ProcessBuilder("env", "--default-signal=INT", Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Dapi.url=" + System.getProperty("api.url"), "-cp", System.getProperty("java.class.path"), Main.class.getName()).inheritIO().start();
		try {
			// Returns once the child has made its first request, so the signal reaches a running
			// fetch loop.
			next();
			// A zero exit from kill shows the signal was delivered.
			assertEquals(0, new ProcessBuilder("kill", "-INT", Long.toString(main.pid())).start().waitFor());
			assertTrue(main.waitFor(PROMPT.toSeconds(), TimeUnit.SECONDS));
			assertEquals(0, main.exitValue());
		} finally {
			// Kills the child only if an assertion failed while it was still running.
			main.destroyForcibly();
		}
	}
}
