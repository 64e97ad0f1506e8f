package quabedex.base;

import quabedex.base.tokenizer.Token;

/** while (test) {actions}: runs the actions as long as the test holds. */
final class WhileAction extends ScriptAction {
	private final Condition test;
	private final CommandList body;

	WhileAction(Token[] test, Token[] body, SurveyScript script, RessourceAccess repository) {
		this.test = new Condition(test);
		this.body = new CommandList(body, script);
	}

	@Override
	void execute(SurveyScript script) {
		// The test is checked before each pass, so a false test runs the body zero times. Nothing
		// caps the number of passes.
		while (holds(test, script)) {
			body.execute(script);
		}
	}

	@Override
	void close() {
		// Closing is passed on to the body.
		body.close();
	}
}
