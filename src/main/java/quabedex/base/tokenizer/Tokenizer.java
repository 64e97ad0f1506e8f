package quabedex.base.tokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a script text into tokens. Blanks separate words; "..." is a string (\" and \\ inside it stand for " and \);
 * ( ), [ ] and { } make groups; ",", "=" and a "-" that starts a token stand alone. Inside { } each line, or each
 * part ended by ";", becomes one statement (type 1).
 */
public class Tokenizer {
	/**
	 * ';' acts as a delimiter only inside { } bodies. Elsewhere readWord keeps it in the word.
	 */
	private static final String DELIMITERS = "\"()[]{},=;";

	private final String text;
	private final String source;
	private int pos;

	/** p_source names where the text comes from, for error messages; may be null */
	public Tokenizer(String p_text, String p_source) {
		text = p_text;
		source = p_source;
	}

	/** the tokens of the text; null gives none */
	public Token[] tokenize() {
		if (text == null)
			return new Token[0];
		// pos is reset here, so tokenize() can run again on the same tokenizer.
		pos = 0;
		List<Token> tokens = new ArrayList<Token>();
		while (skipBlanks())
			tokens.add(readToken(false));
		return tokens.toArray(new Token[tokens.size()]);
	}

	/** skips blanks and line breaks; false at the end of the text */
	private boolean skipBlanks() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
		return pos < text.length();
	}

	/** p_inBody: directly inside { }, where ";" ends a statement */
	private Token readToken(boolean p_inBody) {
		int start = pos;
		char c = text.charAt(pos);
		switch (c) {
			case '"':
				return readString();
			case '(':
				return readGroup(4, ')');
			case '[':
				return readGroup(5, ']');
			case '{':
				return readBody();
			case ')':
			case ']':
			case '}':
				// A closing bracket reaches this point only without a matching opener. Its own
				// group consumes it otherwise.
				throw error("unexpected '" + c + "'", start);
			case ',':
				pos++;
				return new Token(7, ",", ",");
			case '=':
				pos++;
				return new Token(8, "=", "=");
			// '-' stands alone only at the start of a token. "a-b" stays one word, while "-5"
			// gives '-' and '5'.
			case '-':
				pos++;
				return new Token(10, "-", "-");
			default:
				return readWord(p_inBody);
		}
	}

	/** a word runs up to a blank or a delimiter; outside { } a ";" belongs to the word */
	private Token readWord(boolean p_inBody) {
		int start = pos;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			// A word stops at any delimiter, so "a=1" gives three tokens.
			if (Character.isWhitespace(c) || (DELIMITERS.indexOf(c) >= 0 && (c != ';' || p_inBody)))
				break;
			pos++;
		}
		String word = text.substring(start, pos);
		return new Token(2, word, word);
	}

	private Token readString() {
		int start = pos;
		StringBuilder value = new StringBuilder();
		pos++;
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"')
				return new Token(3, value.toString(), text.substring(start, pos));
			if (c == '\\' && pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\\'))
				c = text.charAt(pos++);
			value.append(c);
		}
		throw error("missing closing '\"'", start);
	}

	/** a ( ) or [ ] group */
	private GroupToken readGroup(int p_type, char p_close) {
		int start = pos;
		pos++;
		List<Token> tokens = new ArrayList<Token>();
		while (skipBlanks()) {
			char c = text.charAt(pos);
			if (c == p_close) {
				pos++;
				return new GroupToken(p_type, text.substring(start, pos), tokens.toArray(new Token[tokens.size()]));
			}
			// Inside ( ) or [ ], ';' belongs to a word even within a body.
			tokens.add(readToken(false));
		}
		throw error("missing '" + p_close + "'", start);
	}

	/** a { } group of statements, each ended by a line break, a ";" or the closing brace */
	private GroupToken readBody() {
		int start = pos;
		pos++;
		List<Token> statements = new ArrayList<Token>();
		List<Token> current = new ArrayList<Token>();
		int statementStart = pos;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			// A statement ends at '}', ';' or '\n'. The '\r' of a CRLF line is skipped as white
			// space. Tokens here are read with readToken(true), so ';' ends a word.
			if (c == '}' || c == ';' || c == '\n') {
				// Empty statements, as from ";;" or blank lines, are dropped.
				if (!current.isEmpty()) {
					String statement = text.substring(statementStart, pos).trim();
					statements.add(new GroupToken(1, statement, current.toArray(new Token[current.size()])));
					current = new ArrayList<Token>();
				}
				pos++;
				statementStart = pos;
				if (c == '}')
					return new GroupToken(6, text.substring(start, pos), statements.toArray(new Token[statements.size()]));
			}
			else if (Character.isWhitespace(c))
				pos++;
			else
				current.add(readToken(true));
		}
		throw error("missing '}'", start);
	}

	private TokenizerException error(String p_message, int p_position) {
		String where = source == null ? "" : source + ": ";
		// Positions are 1-based: the first character is position 1.
		return new TokenizerException(where + p_message + " at position " + (p_position + 1) + " in: " + text);
	}
}
