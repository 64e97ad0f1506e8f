package quabedex.base;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.Tokenizer;
import quabedex.base.tokenizer.TokenizerException;

/**
 * One command of a script file, possibly spanning several lines, and where it starts.
 */
public final class DefinitionEntry {
	private final String text;
	private final String source;
	private final int line;

	DefinitionEntry(String text, String source, int line) {
		this.text = text;
		this.source = source;
		this.line = line;
	}

	public final Token[] tokenize() throws TokenizerException {
		String where = (source == null ? "" : source + " ") + "line " + line;
		// Tokenizes anew on each call; nothing is cached.
		return new Tokenizer(text, where).tokenize();
	}
}
