package quabedex.base;

import quabedex.base.tokenizer.Token;

/** if (test) {actions} else {actions}: runs the first actions when the test holds, else the second. */
final class IfElseAction extends ScriptAction {
	private final Condition test;
	private final CommandList then;
	private final CommandList otherwise;

	IfElseAction(Token[] test, Token[] then, Token[] otherwise, SurveyScript script, RessourceAccess repository) {
		this.test = new Condition(test);
		this.then = new CommandList(then, script);
		// Both branches are parsed up front, whichever one later runs.
		this.otherwise = new CommandList(otherwise, script);
	}

	@Override
	void execute(SurveyScript script) {
		// Exactly one branch runs per execute().
		if (holds(test, script)) {
			then.execute(script);
		} else {
			otherwise.execute(script);
		}
	}

	@Override
	void close() {
		then.close();
		// Both branches are closed, including one that never ran.
		otherwise.close();
	}
}
