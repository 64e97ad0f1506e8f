package quabedex.base.misc;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.opencsv.CSVParser;

/** Json conversion over Gson, and the small text checks that go with request values. */
public final class JsonMapper {
	/**
	 * A Gson instance is thread-safe, so one serves all calls.
	 */
	private static final Gson GSON = new Gson();

	private JsonMapper() {
	}

	/** the object read from p_json; null for an empty input */
	public static <T> T fromJson(Reader p_json, Class<T> p_class) {
		return GSON.fromJson(p_json, p_class);
	}

	/** the object read from p_json; null for an empty input */
	public static <T> T fromJson(Reader p_json, Type p_type) {
		return GSON.fromJson(p_json, p_type);
	}

	/** the object read from p_json; null for null or an empty text */
	public static <T> T fromJson(String p_json, Class<T> p_class) {
		return GSON.fromJson(p_json, p_class);
	}

	public static String toJson(Object p_object) {
		return GSON.toJson(p_object);
	}

	/** true if any of the texts is null or "" */
	public static boolean isAnyEmpty(String... p_texts) {
		// With no texts at all the answer is false.
		for (String text : p_texts) {
			if (text == null || text.isEmpty())
				return true;
		}
		return false;
	}

	/** same as isAnyEmpty */
	public static boolean isEmpty(String... p_texts) {
		return isAnyEmpty(p_texts);
	}

	/** true if any of the texts is null or holds only white space */
	public static boolean anyBlank(String... p_texts) {
		for (String text : p_texts) {
			// trim() removes only characters up to U+0020, so a text of non-breaking spaces is not
			// blank.
			if (text == null || text.trim().isEmpty())
				return true;
		}
		return false;
	}

	/** the fields of one CSV line (separator ",", quote '"'); null if the line is not valid CSV */
	public static String[] splitCsv(String p_line) {
		try {
			// A parse failure, reported as IOException, becomes null instead of an exception.
			return new CSVParser().parseLine(p_line);
		} catch (IOException e) {
			return null;
		}
	}
}
