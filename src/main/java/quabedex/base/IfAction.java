package quabedex.base;

import quabedex.base.tokenizer.Token;

/** if (test) {actions}: runs the actions when the test holds. */
final class IfAction extends ScriptAction {
	private final Condition test;
	private final CommandList body;

	IfAction(Token[] test, Token[] body, SurveyScript script) {
		this.test = new Condition(test);
		this.body = new CommandList(body, script);
	}

	@Override
	void execute(SurveyScript script) {
		// The body runs at most once per execute().
		if (holds(test, script)) {
			body.execute(script);
		}
	}

	@Override
	void close() {
		body.close();
	}
}
