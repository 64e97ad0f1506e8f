package quabedex.base;

import quabedex.base.tokenizer.Token;

/** settext(var, "text"): the text variable gets the text. */
final class SetTextAction extends ScriptAction {

	SetTextAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		// Always copies as text, even a number or expression, unlike set.
		assign(0, text(1, script), script);
	}
}
