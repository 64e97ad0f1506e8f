package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * set(var, x): a string or a variable is copied as text, a number or an expression is
 * evaluated.
 */
final class SetAction extends ScriptAction {

	SetAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		Token[] source = args.get(1);
		// Only a lone token of type 3 or the name of a known variable is copied as text;
		// everything else is evaluated.
		if (source.length == 1 && (source[0].getType() == 3 || script.getVariable(source[0].getText()) != null)) {
			assign(0, text(1, script), script);
		} else {
			assign(0, value(1, script), script);
		}
	}
}
