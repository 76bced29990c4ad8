/*
 * A stand-in for the public resource packs API, so that the program can run on this machine: it
 * answers GET /v2/resources/packs from a JSON file and is not that server.
 *
 * java stubs/PacksApi.java PACKS_FILE PORT [LIMIT]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.Locale;

public class PacksApi {
	private static final String PATH = "/v2/resources/packs";
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private static final long WINDOW_MILLIS = 60_000L;

	static void main(String[] args) throws IOException {
		final Path file = Path.of(args[0]);
		final int limit = args.length > 2 ? Integer.parseInt(args[2]) : Integer.MAX_VALUE;
		// Times of the requests let through in the last minute, oldest first. The server's one
		// dispatcher thread runs every exchange, so no lock is needed.
		final ArrayDeque<Long> recent = new ArrayDeque<>();
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext(PATH, exchange -> {
			try (exchange) {
				if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals(PATH)) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				final long now = System.currentTimeMillis();
				while (!recent.isEmpty() && recent.peekFirst() + WINDOW_MILLIS <= now) recent.pollFirst();
				if (recent.size() >= limit) {
					// Whole seconds, rounded up, until the oldest request leaves the window.
					exchange.getResponseHeaders().set("Retry-After", Long.toString((recent.peekFirst() + WINDOW_MILLIS - now + 999L) / 1000L));
					exchange.sendResponseHeaders(429, -1);
					return;
				}
				recent.addLast(now);

				final long modified;
				final byte[] body;
				try {
					modified = Files.getLastModifiedTime(file).toInstant().getEpochSecond();
					body = Files.readAllBytes(file);
				} catch (IOException exception) {
					exchange.sendResponseHeaders(500, -1);
					return;
				}
				exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(modified)));
				if (modified <= since(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
					exchange.sendResponseHeaders(304, -1);
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
		});
		server.start();
		System.out.println("Serving " + file + " at http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}

	/**
	 * Epoch seconds of an HTTP date; a missing, empty or unparsable one gives Long.MIN_VALUE, which
	 * sets no condition.
	 */
	private static long since(String value) {
		if (value == null) return Long.MIN_VALUE;
		try {
			return ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
		} catch (DateTimeParseException exception) {
			return Long.MIN_VALUE;
		}
	}
}
