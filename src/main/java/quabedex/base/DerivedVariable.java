package quabedex.base;

/** A variable whose value is derived from others: setting or loading a value does nothing. */
public abstract class DerivedVariable extends Variable2 {

	protected DerivedVariable(String name, VARTYPE type, SurveyScript script) {
		super(name, type, script);
	}

	/**
	 * Final, so no subclass can make a derived variable keep a value.
	 */
	@Override
	public final void setValue(Value value) {
	}

	@Override
	public final void setValue(String text) {
	}

	@Override
	public final void loadValue(String text) {
	}
}
