/*
 * Shares two Gson instances built from one configuration: HTML escaping off, nulls serialized, and
 * adapters for Instant and SHA1. Both from methods parse with the compact instance; toMini and
 * toPretty serialize compactly or with tab indentation.
 */
package me.cynevex.gson;

import com.google.gson.FormattingStyle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.time.Instant;

import me.cynevex.gson.adapter.InstantTypeAdapter;
import me.cynevex.gson.adapter.SHA1TypeAdapter;
import me.cynevex.record.SHA1;

public class JSON {
	private static final Gson GSON_MINI;
	private static final Gson GSON_PRETTY;

	static {
		// Build Gson ...
		GsonBuilder gsonBuilder = new GsonBuilder()
			.disableHtmlEscaping()
			.serializeNulls()
			.registerTypeAdapter(Instant.class, new InstantTypeAdapter())
			.registerTypeAdapter(SHA1.class, new SHA1TypeAdapter());
		GSON_MINI = gsonBuilder.create();
		// The pretty style is set on the same builder only after GSON_MINI is created, and create
		// takes a snapshot of the settings, so the compact instance keeps its unindented output.
		GSON_PRETTY = gsonBuilder.setFormattingStyle(FormattingStyle.PRETTY.withIndent("\t")).create();
	}

	public static <T> T from(Reader json, Class<T> classOfT) throws JsonSyntaxException {
		return GSON_MINI.fromJson(json, classOfT);
	}

	public static <T> T from(String json, Class<T> classOfT) throws JsonSyntaxException {
		return GSON_MINI.fromJson(json, classOfT);
	}

	public static String toMini(Object src) {
		return GSON_MINI.toJson(src);
	}

	public static String toPretty(Object src) {
		return GSON_PRETTY.toJson(src);
	}
}
