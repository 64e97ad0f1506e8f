package quabedex.base;

/** A variable that holds its value itself (missing until set). */
public abstract class ValueVariable extends Variable2 {
	/**
	 * The value starts out missing and is never null.
	 */
	protected Value value = new Value();

	protected ValueVariable(String name, VARTYPE type, SurveyScript script) {
		super(name, type, script);
	}

	@Override
	public Value getValue() {
		return value;
	}

	@Override
	public void setValue(Value value) {
		// null becomes a new missing value, so getValue never returns null.
		this.value = value == null ? new Value() : value;
	}

	@Override
	public void setValue(String text) {
		// Unreadable text leaves a missing value rather than the previous one.
		this.value = Value.parse(text);
	}
}
