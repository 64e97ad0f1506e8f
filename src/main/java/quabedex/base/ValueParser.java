package quabedex.base;

/** Numbers and flags written as text, as in qonline.cfg. */
public final class ValueParser {
	private ValueParser() {
	}

	/** the integer written in p_text (blanks around it allowed); 0 for null or no integer */
	public static int parseInt(String p_text) {
		if (p_text == null)
			return 0;
		try {
			// "1.5", "12abc" and "" all give 0, so a result of 0 cannot be told apart from a
			// written 0.
			return Integer.parseInt(p_text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** true for "true", "yes" or "1" in any case; anything else is false */
	public static boolean parseBoolean(String p_text, Logger p_logger) {
		if (p_text == null)
			return false;
		// Blanks around the text are ignored, so " Yes " is true while "on" or "2" is false.
		String text = p_text.trim();
		return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
	}
}
