package quabedex.base;

import quabedex.base.tokenizer.Token;

/** exit([code]): ends the interview after the current step with the code (by default the completed exit code). */
final class ExitAction extends ScriptAction {

	ExitAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		// The code argument is evaluated at execution, not when the action is built.
		script.exit(args.isEmpty() ? script.getCompletedExitCode() : intValue(0, script));
	}
}
