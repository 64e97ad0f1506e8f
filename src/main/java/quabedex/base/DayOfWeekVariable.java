/*
 * Holds the ISO day of the week as a number. A live variable recomputes it from the system date on
 * every read, so a value set on it is stored but never seen. A fixed one keeps the day taken at
 * construction until setValue or a non-live loadValue replaces it.
 */
package quabedex.base;

import java.time.LocalDate;

/**
 * Day of the week, 1 = Monday to 7 = Sunday. A live one follows the current date; any other is
 * fixed when created.
 */
public final class DayOfWeekVariable extends Variable2 {
	private final boolean live;
	private int day;

	public DayOfWeekVariable(String name, boolean live, SurveyScript script) {
		super(name, VARTYPE.SYSTEM, script);
		this.live = live;
		day = today();
	}

	private static int today() {
		return LocalDate.now().getDayOfWeek().getValue();
	}

	@Override
	public boolean isReadOnly() {
		return live;
	}

	@Override
	public Value getValue() {
		return new Value(live ? today() : day);
	}

	@Override
	public void setValue(Value value) {
		// Missing values and numbers outside 1..7, such as 0 or 8, are ignored and the previous
		// day stays.
		if (value != null && !value.isMissing() && value.value >= 1 && value.value <= 7) {
			day = (int) value.value;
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
		return getValue().toString();
	}

	@Override
	public InputRange getDefaultInputRange() {
		return new InputRange(1, 1, "0");
	}
}
