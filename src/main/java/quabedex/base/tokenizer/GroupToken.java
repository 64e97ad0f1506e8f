package quabedex.base.tokenizer;

import java.util.Arrays;
import java.util.List;

/** A token holding other tokens: a ( ), [ ] or { } group, or one statement (type 1). */
public class GroupToken extends Token {
	private final Token[] tokens;

	GroupToken(int p_type, String p_written, Token[] p_tokens) {
		// For a group, the text and the written form are both the source with its brackets.
		super(p_type, p_written, p_written);
		tokens = p_tokens;
	}

	/** one line as a statement; p_source names where the line comes from, for error messages */
	public GroupToken(String p_line, String p_source) {
		// A null line gives an empty statement with no tokens. An open string or bracket throws
		// TokenizerException.
		this(1, p_line == null ? "" : p_line.trim(), new Tokenizer(p_line, p_source).tokenize());
	}

	/** all inner tokens, "," separators included */
	public Token[] getTokens() {
		return tokens;
	}

	/** the inner tokens; for a ( ) or [ ] group the items only, without the "," separators */
	public Token[] getChildren() {
		// Types 4 and 5 are ( ) and [ ]. A { } body holds statements and never has "," tokens
		// between them.
		if (getType() == 4 || getType() == 5)
			return compact(tokens);
		return tokens;
	}

	/** the inner tokens as a list; for a { } group its statements */
	public List<Token> getContent() {
		// Arrays.asList gives a fixed-size view: add and remove throw, and set writes through to
		// the array.
		return Arrays.asList(tokens);
	}
}
