/*
 * Decrements the variable named by the first parameter by one each time the action executes.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/** dec(var): subtracts 1 from the variable. */
final class DecAction extends ScriptAction {

	DecAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		add(variable(0, script), -1);
	}
}
