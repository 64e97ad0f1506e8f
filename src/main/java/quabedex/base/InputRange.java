package quabedex.base;

/**
 * Export width of a variable: at least minLength, at most maxLength columns. format "text" marks
 * a text column, any other format is a number pattern such as "0".
 */
public final class InputRange {
	final int minLength;
	final int maxLength;
	final String format;

	public InputRange(int minLength, int maxLength, String format) {
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.format = format;
	}

	final boolean isText() {
		// Exact, case-sensitive match, so null or "Text" counts as a number pattern.
		return "text".equals(format);
	}
}
