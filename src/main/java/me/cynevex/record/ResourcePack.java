/*
 * A pack as listed by the API, with its update time, deploy UUID and set of versions.
 */
package me.cynevex.record;

import java.time.Instant;
import java.util.HashSet;
import java.util.UUID;

public record ResourcePack(String id, Instant lastUpdated, UUID deployId, HashSet<PackVersion> versions) {
}
