package quabedex.base;

import java.util.HashMap;
import java.util.Map;

/**
 * "dictfilevar name = ("file", KEYVAR)": the entry of a dictionary file for the current text of
 * the key variable. Each line of the file holds a key, a tab, ";" or blank, and the entry.
 */
public final class DictFileVariable extends DerivedVariable {
	private final Variable2 key;
	private final Map<String, String> entries = new HashMap<String, String>();

	public DictFileVariable(String name, String fileName, Variable2 key, String surveyName, RessourceAccess access, SurveyScript script) {
		super(name, VARTYPE.COMPUTE, script);
		this.key = key;
		ExportWriter file = access.readFile(surveyName, fileName);
		// Entries then stay empty, so every key gives "".
		if (file == null) {
			script.getLogger().error("dictfilevar " + name + ": file not found: " + fileName);
			return;
		}
		file.rewind();
		while (file.hasNextLine()) {
			String line = file.nextLine();
			// E.g. "12;a\tb": the ';' comes before the tab, so the key is "12" and the entry
			// "a\tb".
			int sep = indexOfSeparator(line);
			// Lines without a separator or starting with one are skipped; a later duplicate key
			// overwrites.
			if (sep > 0) {
				entries.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
			}
		}
	}

	private static int indexOfSeparator(String line) {
		int tab = line.indexOf('\t');
		int semicolon = line.indexOf(';');
		if (tab >= 0 && (semicolon < 0 || tab < semicolon)) {
			return tab;
		}
		if (semicolon >= 0) {
			return semicolon;
		}
		return line.indexOf(' ');
	}

	@Override
	public Value getValue() {
		return Value.parse(getText());
	}

	@Override
	public String getText() {
		// The key's text is trimmed; matching is case-sensitive.
		String entry = entries.get(key.getText().trim());
		return entry == null ? "" : entry;
	}

	@Override
	public InputRange getDefaultInputRange() {
		return new InputRange(1, 255, "text");
	}
}
