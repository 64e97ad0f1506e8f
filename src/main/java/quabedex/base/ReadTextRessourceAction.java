package quabedex.base;

import java.util.Map;

/**
 * readtextressource("file"): reads a text file of the survey laid out like a language file,
 * "name text" per line, and gives each named text element (or textelement variable) its new text.
 */
final class ReadTextRessourceAction extends ScriptAction {
	private final String file;

	ReadTextRessourceAction(String file, SurveyScript script) {
		this.file = file;
	}

	@Override
	void execute(SurveyScript script) {
		ExportWriter lines = script.getRepository().readFile(script.getSurveyId(), file);
		// Only a null result counts as missing; an empty file simply changes nothing.
		if (lines == null) {
			script.logError("readtextressource: file not found: " + file);
			return;
		}
		Map<String, TextElement> elements = script.textElementMap();
		for (String line : lines.getLines()) {
			int blank = line.indexOf(' ');
			// Lines without a blank, or starting with one, are skipped.
			if (blank <= 0) {
				continue;
			}
			String name = line.substring(0, blank);
			TextElement elem = elements.get(name);
			if (elem != null) {
				// The text is everything after the first blank, with inner blanks kept. init runs
				// again so the new text is checked like the original.
				elem.setText(line.substring(blank + 1), script);
				elem.init(script);
			} else if (script.getVariable(name) instanceof TextVariable) {
				// Reached only when no text element has the name. A variable that is not a
				// TextVariable is left alone.
				script.getVariable(name).setValue(line.substring(blank + 1));
			}
		}
	}
}
