/*
 * Polls the resource-pack endpoint of the API, whose base URL comes from the api.url system
 * property, until the running thread is interrupted. Each request carries a User-Agent built from
 * the metadata id and version, plus the Last-Modified value from the latest 200 response as
 * If-Modified-Since. A 200 response logs the parsed APIResponse, a 304 is only logged, a 429 waits
 * as Retry-After asks, and any other status is logged as an error. The loop and the HttpClient,
 * which try-with-resources closes, end once the interrupt flag is seen.
 */
package me.cynevex;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

import me.cynevex.gson.JSON;
import me.cynevex.record.APIResponse;
import me.cynevex.record.Metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Fetcher implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(Fetcher.class.getName());
	private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(5L);
	private final Metadata metadata;

	public Fetcher(Metadata metadata) {
		this.metadata = metadata;
	}

	@Override
	public void run() {
		try (final HttpClient client = HttpClient.newHttpClient()) {
			// The builder is reused across iterations, so only headers changed inside the loop
			// differ between requests.
			HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(System.getProperty("api.url", "https://api.hypixel.net") + "/v2/resources/packs"))
			                                         .header("User-Agent", metadata.id() + "/" + metadata.version());

			String lastModified = "";
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// setHeader replaces any earlier value, so each request carries exactly one
					// If-Modified-Since header.
					builder.setHeader("If-Modified-Since", lastModified);
					final HttpRequest request = builder.build();

					final HttpResponse<String> response;
					try {
						response = client.send(request, HttpResponse.BodyHandlers.ofString());
					} catch (IOException exception) {
						LOGGER.error("", exception);
						// After an I/O error the next request waits the default time, as after
						// other errors.
						Thread.sleep(DEFAULT_TIMEOUT);
						continue;
					}

					final Duration duration;
					// Each branch assigns duration exactly once, which the final local requires
					// before the sleep below.
					switch (response.statusCode()) {
						case 200:
							LOGGER.debug("{} {} {}", response.statusCode(), response.headers(), response.body());
							// This is the only place lastModified changes; a 200 without
							// Last-Modified resets it to its initial value.
							lastModified = response.headers().firstValue("Last-Modified").orElse("");
							LOGGER.info("{}", JSON.from(response.body(), APIResponse.class));
							duration = DEFAULT_TIMEOUT;
							break;

						case 304:
							LOGGER.info("{} {} {}", response.statusCode(), response.headers(), response.body());
							duration = DEFAULT_TIMEOUT;
							break;

						case 429:
							LOGGER.warn("{} {} {}", response.statusCode(), response.headers(), response.body());
							// Retry-After is read as whole seconds or as an HTTP date; without the
							// header the wait is the default 300 seconds.
							duration = response.headers().firstValue("Retry-After").map(value -> value.matches("\\d+") ? Duration.ofSeconds(Long.parseLong(value))
								: Duration.between(Instant.now(), DateTimeFormatter.RFC_1123_DATE_TIME.parse(value, Instant::from))).orElse(DEFAULT_TIMEOUT);
							break;

						default:
							LOGGER.error("{} {} {}", response.statusCode(), response.headers(), response.body());
							duration = DEFAULT_TIMEOUT;
							break;
					}
					// All status codes pass through this single sleep, so the poll rate is set
					// only by duration.
					Thread.sleep(duration);
				} catch (InterruptedException exception) {
					// Sleep clears the interrupt flag when it throws; setting it again lets the
					// while condition see it and stop the loop, instead of polling on after an
					// interrupt.
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
