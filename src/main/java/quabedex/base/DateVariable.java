package quabedex.base;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * A date (text dd.MM.yyyy, number yyyyMMdd). A live one shows today's date until update()
 * fixes it; any other is fixed when created.
 */
public final class DateVariable extends Variable2 {
	/**
	 * Parsing and output share this pattern, so getText() output loads back through
	 * setValue(String).
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	private final boolean live;
	private LocalDate date;

	public DateVariable(String name, boolean live, SurveyScript script) {
		super(name, VARTYPE.SYSTEM, script);
		this.live = live;
		// A live one keeps date null, so current() reads the clock on every call until update().
		if (!live) {
			date = LocalDate.now();
		}
	}

	public final void update() {
		date = LocalDate.now();
	}

	private LocalDate current() {
		return date != null ? date : LocalDate.now();
	}

	@Override
	public boolean isReadOnly() {
		// Stays read-only even after update() has fixed the date.
		return live;
	}

	@Override
	public Value getValue() {
		LocalDate d = current();
		// yyyyMMdd as one number, so a later date always gives a larger value.
		return new Value(d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth());
	}

	@Override
	public void setValue(Value value) {
		if (value == null || value.isMissing()) {
			return;
		}
		int v = (int) value.value;
		// Splits yyyyMMdd into year, month and day; the cast drops any fraction.
		date = LocalDate.of(v / 10000, v / 100 % 100, v % 100);
	}

	@Override
	public void setValue(String text) {
		if (text == null || text.trim().isEmpty()) {
			return;
		}
		try {
			date = LocalDate.parse(text.trim(), FORMAT);
		} catch (DateTimeParseException e) {
			// The previous date stays, and a live one stays unfixed.
			script.getLogger().warning("invalid date for " + name + ": " + text);
		}
	}

	@Override
	public String getText() {
		return current().format(FORMAT);
	}

	/**
	 * "" while a live one is not fixed, so that loading it back keeps it live.
	 */
	@Override
	public String getValueText() {
		return date == null ? "" : getText();
	}

	@Override
	public InputRange getDefaultInputRange() {
		return new InputRange(1, 10, "text");
	}
}
