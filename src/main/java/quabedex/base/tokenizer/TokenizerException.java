package quabedex.base.tokenizer;

/** A script text that cannot be split into tokens: an open string or an unbalanced bracket. */
public class TokenizerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers of tokenize need not declare it. The message carries the source and
	 * the position.
	 */
	public TokenizerException(String p_message) {
		super(p_message);
	}
}
