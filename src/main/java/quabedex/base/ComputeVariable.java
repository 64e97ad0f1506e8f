package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * A variable whose value is an expression (see Condition), computed on each read, e.g.
 * "compute total = a + b". A value set from outside (set action, CATI address data) replaces
 * the expression. Stored case data is not loaded back, as the value follows from the others.
 */
public final class ComputeVariable extends Variable2 {
	private final Condition expression;
	private Value fixed;
	private boolean saveable = true;

	public ComputeVariable(String name, Token[] expression, SurveyScript script, VARTYPE type) {
		super(name, type, script);
		this.expression = new Condition(expression);
	}

	public final void setSaveable(boolean saveable) {
		this.saveable = saveable;
	}

	@Override
	public boolean isHidden() {
		// A variable that is not saveable is also hidden.
		return !saveable;
	}

	@Override
	public void init() {
		expression.init(script);
	}

	@Override
	public Value getValue() {
		// Once a value is set from outside, it wins over the expression. Setting null brings the
		// expression back.
		if (fixed != null) {
			return fixed;
		}
		return expression.getValue();
	}

	@Override
	public void setValue(Value value) {
		this.fixed = value;
	}

	@Override
	public void setValue(String text) {
		this.fixed = Value.parse(text);
	}

	@Override
	public void loadValue(String text) {
	}

	@Override
	public String getText() {
		return getValue().toString();
	}
}
