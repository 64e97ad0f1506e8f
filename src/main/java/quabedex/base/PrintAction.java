package quabedex.base;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.tokenizer.Token;

/** print(x, ...): writes the texts of the arguments, separated by blanks, to the survey log. */
final class PrintAction extends ScriptAction {
	private final RessourceAccess repository;

	PrintAction(Token[] params, SurveyScript script, RessourceAccess repository) {
		super(params);
		this.repository = repository;
	}

	@Override
	void execute(SurveyScript script) {
		StringBuilder line = new StringBuilder();
		// The arguments are joined by single blanks. With no arguments an empty line is logged.
		for (int i = 0; i < args.size(); i++) {
			if (i > 0) {
				line.append(' ');
			}
			line.append(text(i, script));
		}
		repository.log(LOGLEVEL.INFO, script, line.toString());
	}
}
