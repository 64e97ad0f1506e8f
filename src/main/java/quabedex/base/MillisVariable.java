/*
 * Exposes a time in milliseconds as a system variable. A live one reads the clock on every
 * getValue or getText and is read-only. A fixed one keeps its creation time until setValue or
 * loadValue overwrites it.
 */
package quabedex.base;

/**
 * Milliseconds since 1970. A live one always gives the current time; any other is fixed when
 * created.
 */
public final class MillisVariable extends Variable2 {
	private final boolean live;
	private long millis;

	public MillisVariable(String name, boolean live, SurveyScript script) {
		super(name, VARTYPE.SYSTEM, script);
		this.live = live;
		millis = System.currentTimeMillis();
	}

	private long current() {
		return live ? System.currentTimeMillis() : millis;
	}

	@Override
	public boolean isReadOnly() {
		return live;
	}

	@Override
	public Value getValue() {
		return new Value(current());
	}

	@Override
	public void setValue(Value value) {
		// A null or missing value leaves the stored time as it is. On a live variable the time is
		// stored, but current() never reads it.
		if (value != null && !value.isMissing()) {
			millis = (long) value.value;
		}
	}

	@Override
	public void setValue(String text) {
		setValue(Value.parse(text));
	}

	@Override
	public void loadValue(String text) {
		if (!live) {
			setValue(text);
		}
	}

	@Override
	public String getText() {
		return Long.toString(current());
	}

	@Override
	public InputRange getDefaultInputRange() {
		return new InputRange(1, 15, "0");
	}
}
