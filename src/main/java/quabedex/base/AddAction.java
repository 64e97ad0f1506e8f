package quabedex.base;

import quabedex.base.tokenizer.Token;

/** add(var, expr): adds the value of the expression to the variable. */
final class AddAction extends ScriptAction {

	AddAction(Token[] params) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		// Parameter 0 names the variable, parameter 1 gives the amount added.
		add(variable(0, script), value(1, script).value);
	}
}
