package quabedex.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a script into commands (DefinitionEntry), one per line. A command goes on over the next
 * lines while a ( ), [ ] or { } group or a "string" is open, so a { } body may span many lines.
 * "//" starts a comment up to the end of the line, except inside a string or a group; a line
 * whose first characters are "//" is always a comment. Blank lines are skipped.
 */
public final class DefinitionReader {
	private final List<DefinitionEntry> entries = new ArrayList<DefinitionEntry>();
	private int next;

	/**
	 * source names the script in error messages, e.g. the file name.
	 */
	public DefinitionReader(String script, String source) {
		// -1 keeps trailing empty lines so numbering stays right; a null script gives no entries.
		String[] lines = script == null ? new String[0] : script.split("\r\n|\r|\n", -1);
		StringBuilder current = new StringBuilder();
		int startLine = 0;
		int depth = 0;
		boolean inString = false;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// Skipped even inside an open group; only an open string keeps such a line.
			if (!inString && line.trim().startsWith("//")) {
				continue;
			}
			int end = line.length();
			for (int p = 0; p < line.length(); p++) {
				char c = line.charAt(p);
				if (inString) {
					if (c == '\\' && p + 1 < line.length()) {
						// Skips the escaped character, so \" doesn't end the string; a backslash
						// at the line end escapes nothing.
						p++;
					} else if (c == '"') {
						inString = false;
					}
				} else if (c == '"') {
					inString = true;
				} else if (c == '(' || c == '[' || c == '{') {
					depth++;
				} else if (c == ')' || c == ']' || c == '}') {
					// Extra closers make depth negative; that counts as closed and is reset to 0
					// when the entry ends.
					depth--;
				} else if (c == '/' && depth <= 0 && p + 1 < line.length() && line.charAt(p + 1) == '/') {
					end = p;
					break;
				}
			}
			String part = line.substring(0, end);
			if (current.length() == 0) {
				// Blank lines are skipped only between commands; inside one they stay as empty
				// lines.
				if (part.trim().isEmpty() && !inString) {
					continue;
				}
				startLine = i + 1;
			} else {
				// Joined lines keep '\n', so a string spanning lines keeps its breaks.
				current.append('\n');
			}
			current.append(part);
			if (depth <= 0 && !inString) {
				entries.add(new DefinitionEntry(current.toString().trim(), source, startLine));
				current.setLength(0);
				depth = 0;
			}
		}
		// An unclosed group or string still becomes an entry, so tokenizing can report it.
		if (current.length() > 0) {
			entries.add(new DefinitionEntry(current.toString().trim(), source, startLine));
		}
	}

	public final boolean hasNext() {
		return next < entries.size();
	}

	public final DefinitionEntry next() {
		// Past the end this throws; check hasNext() first.
		return entries.get(next++);
	}

	/**
	 * Gives the entry last returned by next() again.
	 */
	public final void pushBack() {
		if (next > 0) {
			next--;
		}
	}
}
