package quabedex.base;

import quabedex.base.tokenizer.GroupToken;

/** replaceall(var, "old", "new"): replaces every occurrence of old in the variable's text. */
final class ReplaceAllAction extends ScriptAction {

	ReplaceAllAction(GroupToken params, SurveyScript script) {
		super(params.getTokens());
	}

	@Override
	void execute(SurveyScript script) {
		Variable2 var = variable(0, script);
		if (var != null) {
			// A literal replacement, not a regular expression, applied to every occurrence.
			var.setValue(var.getText().replace(text(1, script), text(2, script)));
		}
	}
}
