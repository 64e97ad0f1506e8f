package quabedex.base.tokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One token of a script line. Types: 1 statement inside a { } body (GroupToken), 2 word (keyword, name, number),
 * 3 quoted string, 4 ( ) group, 5 [ ] group, 6 { } group, 7 ",", 8 "=", 10 "-" at the start of a token.
 */
public class Token {
	private final int type;
	private final String text;
	private final String written;

	Token(int p_type, String p_text, String p_written) {
		type = p_type;
		text = p_text;
		written = p_written;
	}

	public int getType() {
		return type;
	}

	/** the text; a string without its quotes, a group as written */
	public String getText() {
		return text;
	}

	public String getValue() {
		return text;
	}

	/** true for a word or sign written exactly as p_text (never for a string or a group) */
	public boolean is(String p_text) {
		// Strings are excluded, so a quoted "=" is never taken for the sign.
		return (type == 2 || type == 7 || type == 8 || type == 10) && text.equals(p_text);
	}

	/** true if the tokens have exactly the given types, one by one */
	public static boolean matches(Token[] p_tokens, int... p_types) {
		// For example "a = 1" matches (2, 8, 2) but not (2, 8).
		return p_tokens.length == p_types.length && matchesPattern(p_tokens, p_types);
	}

	/** true if the tokens start with the given types; more tokens may follow */
	public static boolean matchesPattern(Token[] p_tokens, int... p_types) {
		// Fewer tokens than types gives false, never an index error.
		if (p_tokens.length < p_types.length)
			return false;
		for (int i = 0; i < p_types.length; i++) {
			if (p_tokens[i].getType() != p_types[i])
				return false;
		}
		return true;
	}

	/** the tokens as written, separated by blanks */
	public static String join(Token[] p_tokens) {
		StringBuilder buf = new StringBuilder();
		for (Token token : p_tokens) {
			if (buf.length() > 0)
				buf.append(' ');
			// written keeps the quotes and escapes of strings, so `a "b c"` joins back to `a "b
			// c"`. Only the blanks between tokens may differ from the source.
			buf.append(token.written);
		}
		return buf.toString();
	}

	public static Token[] subArray(Token[] p_tokens, int p_from) {
		// A p_from equal to the length gives an empty array; a larger one throws.
		return Arrays.copyOfRange(p_tokens, p_from, p_tokens.length);
	}

	/** the tokens without the "," separators */
	public static Token[] compact(Token[] p_tokens) {
		List<Token> result = new ArrayList<Token>();
		for (Token token : p_tokens) {
			if (token.getType() != 7)
				result.add(token);
		}
		return result.toArray(new Token[result.size()]);
	}

	/** the parts between the tokens of type p_type; n separators give n + 1 parts, which may be empty */
	public static List<Token[]> splitAt(Token[] p_tokens, int p_type) {
		List<Token[]> parts = new ArrayList<Token[]>();
		int start = 0;
		for (int i = 0; i < p_tokens.length; i++) {
			if (p_tokens[i].getType() == p_type) {
				// For example "a , , b" split at type 7 gives [a], [] and [b]. No tokens at all
				// give one empty part.
				parts.add(Arrays.copyOfRange(p_tokens, start, i));
				start = i + 1;
			}
		}
		parts.add(Arrays.copyOfRange(p_tokens, start, p_tokens.length));
		return parts;
	}

	/** the parts of a compound name as words, e.g. "q1.a" at '.' gives q1 and a */
	public static Token[] splitName(String p_name, char p_separator) {
		List<Token> parts = new ArrayList<Token>();
		int start = 0;
		int end;
		// An empty name gives one empty word, and "a..b" gives a, an empty word and b.
		while ((end = p_name.indexOf(p_separator, start)) >= 0) {
			parts.add(word(p_name.substring(start, end)));
			start = end + 1;
		}
		parts.add(word(p_name.substring(start)));
		return parts.toArray(new Token[parts.size()]);
	}

	/**
	 * The tokens after position p_index. If they are a single ( ) group, its inner tokens instead, so
	 * "assert (a eq 1)" and "assert a eq 1" give the same condition.
	 */
	public static Token[] unwrap(Token[] p_tokens, int p_index) {
		// p_index is the position of the keyword; rest starts after it.
		Token[] rest = subArray(p_tokens, p_index + 1);
		if (rest.length == 1 && rest[0].getType() == 4)
			return ((GroupToken) rest[0]).getTokens();
		return rest;
	}

	/** the tokens of a text; null gives none */
	public static Token[] parse(String p_text) {
		// No source is given, so error messages name no place.
		return new Tokenizer(p_text, null).tokenize();
	}

	public static Token[] tokenize(String p_text) {
		return parse(p_text);
	}

	public static Token[] split(String p_line) {
		return parse(p_line);
	}

	private static Token word(String p_text) {
		return new Token(2, p_text, p_text);
	}
}
