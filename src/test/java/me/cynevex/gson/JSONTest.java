/*
 * Tests that JSON reads stubs/packs.json into APIResponse records and writes them back in compact
 * and tab-indented forms that read back to equal records. hashRules checks how SHA1 treats a hash
 * that is not hex and hex that differs only in case.
 */
package me.cynevex.gson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import me.cynevex.record.APIResponse;
import me.cynevex.record.PackVersion;
import me.cynevex.record.ResourcePack;
import me.cynevex.record.SHA1;

import org.junit.jupiter.api.Test;

class JSONTest {
	@Test
	void readsAndWritesPacksResponse() throws IOException {
		final APIResponse response = JSON.from(Files.readString(Path.of("stubs/packs.json")), APIResponse.class);
		// orElseThrow fails the test if no pack has the id classic.
		final ResourcePack classic = response.packs().stream().filter(pack -> pack.id().equals("classic")).findFirst().orElseThrow();
		assertEquals(2, response.packs().size());
		// lastUpdated is given as the epoch milliseconds 1787842359173. The versions form a
		// HashSet, and that set equals the record's field, so their order in the file does not
		// matter.
		assertEquals(new ResourcePack("classic", Instant.ofEpochMilli(1787842359173L), UUID.fromString("3f2b8c1e-9d4a-4f6b-8e2a-1c5d7e9f0a3b"), new HashSet<>(List.of(
			new PackVersion(46, new SHA1("2fd4e1c67a2d28fced849ee1bb76e7391b93eb12"), URI.create("https://packs.example.com/classic-46.zip")),
			new PackVersion(55, new SHA1("da39a3ee5e6b4b0d3255bfef95601890afd80709"), URI.create("https://packs.example.com/classic-55.zip"))))), classic);

		final String mini = JSON.toMini(response);
		// In the compact form the instant is a bare number followed by more fields, and the hash
		// is lowercase hex.
		assertTrue(mini.contains("\"lastUpdated\":1787842359173,") && mini.contains("\"hash\":\"2fd4e1c67a2d28fced849ee1bb76e7391b93eb12\""), mini);
		final String pretty = JSON.toPretty(response);
		// The pretty form uses one tab per nesting level and a space after each colon, with
		// success written before packs.
		assertTrue(pretty.contains("{\n\t\"success\": true,\n\t\"packs\": [\n\t\t{\n\t\t\t\"id\": "), pretty);
		assertEquals(response, JSON.from(mini, APIResponse.class));
		assertEquals(response, JSON.from(pretty, APIResponse.class));
	}

	@Test
	void hashRules() {
		final PackVersion notHex = JSON.from("{\"packFormat\":1,\"hash\":\"not hex\",\"url\":null}", PackVersion.class);
		assertNull(notHex.hash().bytes());
		// A hash that is not hex reads to a SHA1 with null bytes, which is written back as null.
		assertEquals("{\"packFormat\":1,\"hash\":null,\"url\":null}", JSON.toMini(notHex));
		// Upper- and lowercase forms of one hash are equal and hash alike, so the set keeps one
		// element.
		assertEquals(1, new HashSet<>(List.of(new SHA1("a94a8fe5ccb19ba61c4c0873d391e987982fbbd3"), new SHA1("A94A8FE5CCB19BA61C4C0873D391E987982FBBD3"))).size());
	}
}
