package quabedex.base;

import quabedex.base.tokenizer.Token;

/** changepbar((expr) max): the progress bar shows the value of the expression out of max. */
final class ChangeProgressBarAction extends ScriptAction {
	private final Token[] expr;
	private final int maximum;
	private final ProgressBar bar;

	ChangeProgressBarAction(Token[] expr, int maximum, ProgressBar bar) {
		this.expr = expr;
		this.maximum = maximum;
		this.bar = bar;
	}

	@Override
	void execute(SurveyScript script) {
		// The maximum is set again on every run, before the value, so the value always applies to
		// this action's scale.
		bar.setMaximum(maximum);
		// Rounds half up to a whole step, e.g. 2.5 gives 3 and 2.4 gives 2.
		bar.setValue((int) Math.round(value(expr, script).value));
	}
}
