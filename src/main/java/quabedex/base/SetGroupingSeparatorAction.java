package quabedex.base;

import quabedex.base.tokenizer.Token;

/** setgroupingseparator("."): the character that groups thousands in numbers shown. */
final class SetGroupingSeparatorAction extends ScriptAction {

	SetGroupingSeparatorAction(Token[] params) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		String separator = text(0, script);
		// An empty text keeps the current separator; only the first character of a longer one is
		// used.
		if (!separator.isEmpty()) {
			script.setGroupingSeparator(separator.charAt(0));
		}
	}
}
