package quabedex.base;

import quabedex.base.tokenizer.Token;

/** load(var, x): the variable reads the text of x as a saved value, as when a case is restored. */
final class LoadAction extends ScriptAction {

	LoadAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		Variable2 var = variable(0, script);
		// An unknown variable is ignored; nothing is logged here.
		if (var != null) {
			var.loadValue(text(1, script));
		}
	}
}
