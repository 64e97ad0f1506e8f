package quabedex.base;

/**
 * A numeric system variable (_caseid, _finished, _breakcount, ...). A new one is missing.
 */
public final class IntVariable extends Variable2 {
	private Value value = new Value();

	public IntVariable(String name, SurveyScript script) {
		super(name, VARTYPE.SYSTEM, script);
	}

	public final void setNumericValue(Value value) {
		setValue(value);
	}

	@Override
	public Value getValue() {
		return value;
	}

	@Override
	public void setValue(Value value) {
		this.value = value == null ? new Value() : value;
	}

	@Override
	public void setValue(String text) {
		this.value = Value.parse(text);
	}

	@Override
	public String getText() {
		return value.toString();
	}
}
