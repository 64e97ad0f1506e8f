package quabedex.base;

import quabedex.base.enums.LOGLEVEL;

/** printtext(text): writes the text as written, with the script's text replacements, to the survey log. */
final class PrintTextAction extends ScriptAction {
	private final String text;
	private final RessourceAccess repository;

	PrintTextAction(String rawArgs, SurveyScript script, RessourceAccess repository) {
		// Unquoted once here. Replacements are made at each run, so current values are shown.
		this.text = unquote(rawArgs);
		this.repository = repository;
	}

	@Override
	void execute(SurveyScript script) {
		repository.log(LOGLEVEL.INFO, script, replace(text, script));
	}
}
