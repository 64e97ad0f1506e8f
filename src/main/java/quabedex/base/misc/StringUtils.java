package quabedex.base.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Case numbers in links: a value and a part joined by "-" and written in URL-safe Base64. */
public final class StringUtils {
	private StringUtils() {
	}

	/** p_value and p_part joined as "value-part", URL-safe Base64 without padding */
	public static String encode(String p_value, String p_part) {
		// For example encode("12", "3") encodes "12-3" and gives "MTItMw".
		String joined = p_value + "-" + p_part;
		return Base64.getUrlEncoder().withoutPadding().encodeToString(joined.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The "value-part" text that encode made. Any other text (a plain case number) comes back unchanged if p_lenient,
	 * else as null.
	 */
	public static String decode(String p_text, boolean p_lenient) {
		try {
			String[] parts = new String(Base64.getUrlDecoder().decode(p_text), StandardCharsets.UTF_8).split("-", 2);
			// The re-encoded text must equal p_text, so only the exact output of encode is
			// accepted, not any text that happens to decode.
			if (parts.length == 2 && encode(parts[0], parts[1]).equals(p_text))
				return parts[0] + "-" + parts[1];
		} catch (IllegalArgumentException e) {
		}
		return p_lenient ? p_text : null;
	}
}
