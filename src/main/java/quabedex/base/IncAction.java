/*
 * Increments the variable named by the first argument by one each time the action runs.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/** inc(var): adds 1 to the variable. */
final class IncAction extends ScriptAction {

	IncAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		add(variable(0, script), 1);
	}
}
