package quabedex.base;

import quabedex.base.tokenizer.Token;

/** setdecimalseparator(","): the character that separates decimals in numbers shown. */
final class SetDecimalSeparatorAction extends ScriptAction {

	SetDecimalSeparatorAction(Token[] params) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		String separator = text(0, script);
		// An empty text leaves the separator unchanged; of a longer text only the first character
		// counts.
		if (!separator.isEmpty()) {
			script.setDecimalSeparator(separator.charAt(0));
		}
	}
}
