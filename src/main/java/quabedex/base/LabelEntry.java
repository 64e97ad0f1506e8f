package quabedex.base;

/**
 * One label of a question: its code and its text.
 */
public final class LabelEntry {
	/**
	 * The pair is fixed, but the TextElement holds the text that evaluate() sets.
	 */
	private final int code;
	private final TextElement text;

	public LabelEntry(int code, TextElement text) {
		this.code = code;
		this.text = text;
	}

	public final int getCode() {
		return code;
	}

	public final TextElement getText() {
		return text;
	}
}
