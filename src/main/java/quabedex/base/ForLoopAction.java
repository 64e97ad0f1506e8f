package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * for (var = start to end) {actions}: var counts from start up to end, both numbers or
 * variables; the loop variable is created when the script has none of that name.
 */
final class ForLoopAction extends ScriptAction {
	private final String variable;
	private final Token[] start;
	private final Token[] end;
	private final CommandList body;

	ForLoopAction(String variable, String start, String end, Token[] body, SurveyScript script) {
		this.variable = variable;
		this.start = Token.parse(start);
		this.end = Token.parse(end);
		if (script.getVariable(variable) == null) {
			script.addVariable(new IntVariable(variable, script));
		}
		this.body = new CommandList(body, script);
	}

	@Override
	void execute(SurveyScript script) {
		Variable2 var = script.getVariableChecked(variable);
		// Both bounds are read once and rounded, so changing end inside the body does not change
		// the count.
		long last = Math.round(value(end, script).value);
		// Steps up by 1 only, and start above end runs nothing; 1.5 to 3 runs for 2 and 3.
		for (long i = Math.round(value(start, script).value); i <= last; i++) {
			// Set from the counter each round, so changes to var inside the body do not affect the
			// next value.
			var.setValue(new Value(i));
			body.execute(script);
		}
	}

	@Override
	void close() {
		body.close();
	}
}
