package quabedex.base.misc;

/**
 * Same rule as JsonMapper.isAnyEmpty; with no texts the answer is false.
 */
public final class TextChecks {
	private TextChecks() {
	}

	/** true if any of the texts is null or "" */
	public static boolean isEmpty(String... p_texts) {
		return JsonMapper.isAnyEmpty(p_texts);
	}
}
