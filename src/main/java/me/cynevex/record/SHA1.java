/*
 * Wraps a raw digest byte array. The string constructor parses hex and stores null after logging
 * when parsing fails. equals and hashCode compare array contents, where a record's default would
 * compare array references, so equal hashes match inside the HashSet of PackVersion.
 */
package me.cynevex.record;

import java.util.Arrays;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record SHA1(byte[] bytes) {
	private static final Logger LOGGER = LoggerFactory.getLogger(SHA1.class);

	public SHA1(String string) {
		this(safeParseHex(string));
	}

	private static byte[] safeParseHex(String string) {
		if (string == null) {
			return null;
		}
		try {
			// For example "0aff" gives the two bytes 0x0A and 0xFF; an odd-length or non-hex
			// string throws and falls through to null.
			return HexFormat.of().parseHex(string);
		} catch (IllegalArgumentException exception) {
			LOGGER.error("{}", string, exception);
		}
		return null;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object instanceof SHA1(byte[] bytes)) {
			// Arrays.equals treats two null arrays as equal, so two hashes that both failed to
			// parse compare equal.
			return Arrays.equals(this.bytes, bytes);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// A null array hashes to 0, which keeps the result consistent with equals for unparsed
		// hashes.
		return Arrays.hashCode(bytes);
	}

	@NotNull
	@Override
	public String toString() {
		if (bytes == null) return "null";
		return HexFormat.of().formatHex(bytes);
	}
}
