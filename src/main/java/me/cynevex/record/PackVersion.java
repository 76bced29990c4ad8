/*
 * One downloadable version of a pack: its pack format number, its SHA1 hash and its URI.
 */
package me.cynevex.record;

import java.net.URI;

public record PackVersion(int packFormat, SHA1 hash, URI url) {
}
