package quabedex.base;

import quabedex.base.tokenizer.Token;

/** appendtext(var, x, ...): appends the texts to the text of the variable. */
final class AppendTextAction extends ScriptAction {

	AppendTextAction(Token[] params) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		Variable2 var = variable(0, script);
		// An unknown variable is ignored.
		if (var == null) {
			return;
		}
		// Example: text "ab" with "c" and "d" becomes "abcd".
		StringBuilder text = new StringBuilder(var.getText());
		for (int i = 1; i < args.size(); i++) {
			text.append(text(i, script));
		}
		var.setValue(text.toString());
	}
}
