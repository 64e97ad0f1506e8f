package quabedex.base;

/**
 * A numeric system variable (_caseid, _finished, _breakcount, ...). A new one is missing.
 */
public final class IntVariable extends ValueVariable {

	public IntVariable(String name, SurveyScript script) {
		super(name, VARTYPE.SYSTEM, script);
	}

	/**
	 * Delegates to setValue with no check of its own.
	 */
	public final void setNumericValue(Value value) {
		setValue(value);
	}

	@Override
	public String getText() {
		return value.toString();
	}
}
