/*
 * Target type for the packs response: a success flag and a set of ResourcePack entries.
 */
package me.cynevex.record;

import java.util.HashSet;

public record APIResponse(boolean success, HashSet<ResourcePack> packs) {
}
