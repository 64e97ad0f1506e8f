package quabedex.base;

import quabedex.base.tokenizer.Token;

/** file2text(var, "file"): the variable gets the text of the file in the survey's folder. */
final class File2TextAction extends ScriptAction {

	File2TextAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		ExportWriter file = script.getRepository().readFile(script.getSurveyId(), text(1, script));
		if (file == null) {
			// The variable keeps its value when the file is not found.
			script.logError("file2text: file not found: " + text(1, script));
			return;
		}
		// Lines are rejoined with \n whatever line ends the file had.
		assign(0, String.join("\n", file.getLines()), script);
	}
}
