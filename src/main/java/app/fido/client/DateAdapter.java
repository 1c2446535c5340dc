/*
 * Converts Date fields to and from the string form used in stored records, formatting with
 * Locale.TAIWAN. A JSON null maps to a null Date, and a null Date is written as JSON null.
 */
package app.fido.client;

import app.fido.log.Log2;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public final class DateAdapter extends TypeAdapter<Date> {

	@Override
	public Date read(JsonReader in) throws IOException {
		if (Objects.requireNonNull(in.peek()) == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		// A string that does not fit the pattern is logged and read as null, so one bad date does
		// not fail the whole record.
		String time = in.nextString();
		SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.TAIWAN);
		try {
			return format.parse(time);
		} catch (Exception e) {
			Log2.error(StringBuilderFactory.newStringBuilder("gson parse time fail: ").append(e.getMessage()).toString());
			return null;
		}
	}

	@Override
	public void write(JsonWriter out, Date date) throws IOException {
		if (date == null) {
			out.nullValue();
		} else {
			// Writes the month as a number followed by 月, then day, year and 24-hour time.
			SimpleDateFormat format = new SimpleDateFormat("M月 dd, yyyy HH:mm:ss", Locale.TAIWAN);
			out.value(format.format(date));
		}
	}

}
