/*
 * Maps a SHA1 to a JSON hex string and back. JSON null reads as a null reference, while a string
 * that is not valid hex reads as a SHA1 with null bytes, which is written back as JSON null.
 */
package me.cynevex.gson.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import me.cynevex.record.SHA1;

public class SHA1TypeAdapter extends TypeAdapter<SHA1> {
	@Override
	public void write(JsonWriter out, SHA1 value) throws IOException {
		if (value == null || value.bytes() == null) {
			out.nullValue();
		} else {
			// toString gives lowercase hex, so the written value is always lowercase whatever case
			// was read.
			out.value(value.toString());
		}
	}

	@Override
	public SHA1 read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		return new SHA1(in.nextString());
	}
}
