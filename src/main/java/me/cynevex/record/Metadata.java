/*
 * Holds the program id, name and version, read by load from program.json on the classpath. An I/O
 * failure is logged and yields null.
 */
package me.cynevex.record;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import me.cynevex.gson.JSON;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record Metadata(String id, String name, String version) {
	private static final Logger LOGGER = LoggerFactory.getLogger(Metadata.class);

	public static Metadata load() {
		try (final InputStream inputStream = ClassLoader.getSystemResourceAsStream("program.json")) {
			assert inputStream != null;
			// The reader uses the platform default charset, and the stream is closed by the
			// enclosing try-with-resources.
			return JSON.from(new InputStreamReader(inputStream), Metadata.class);
		} catch (IOException exception) {
			LOGGER.error("", exception);
			return null;
		}
	}
}
