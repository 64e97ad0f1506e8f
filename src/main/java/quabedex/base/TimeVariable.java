package quabedex.base;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * A time of day (text HH:mm:ss, number HHmmss). A live one shows the current time until
 * update() fixes it; any other is fixed when created.
 */
public final class TimeVariable extends Variable2 {
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
	private final boolean live;
	private LocalTime time;

	public TimeVariable(String name, boolean live, SurveyScript script) {
		super(name, VARTYPE.SYSTEM, script);
		this.live = live;
		// A fixed one takes the creation time; a live one keeps time null until update() or a
		// setValue.
		if (!live) {
			update();
		}
	}

	public final void update() {
		time = LocalTime.now().truncatedTo(ChronoUnit.SECONDS);
	}

	private LocalTime current() {
		return time != null ? time : LocalTime.now().truncatedTo(ChronoUnit.SECONDS);
	}

	@Override
	public boolean isReadOnly() {
		// Read-only whenever live, even after update() has fixed the time.
		return live;
	}

	@Override
	public Value getValue() {
		LocalTime t = current();
		// Number form HHmmss, e.g. 14:05:09 gives 140509.
		return new Value(t.getHour() * 10000 + t.getMinute() * 100 + t.getSecond());
	}

	@Override
	public void setValue(Value value) {
		if (value == null || value.isMissing()) {
			return;
		}
		// Split back by decimal digits: 140509 gives 14, 5, 9; a part out of range makes
		// LocalTime.of throw DateTimeException.
		int v = (int) value.value;
		time = LocalTime.of(v / 10000, v / 100 % 100, v % 100);
	}

	@Override
	public void setValue(String text) {
		if (text == null || text.trim().isEmpty()) {
			return;
		}
		try {
			// Needs exactly HH:mm:ss; a bad text is logged and the time kept.
			time = LocalTime.parse(text.trim(), FORMAT);
		} catch (DateTimeParseException e) {
			script.getLogger().warning("invalid time for " + name + ": " + text);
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
		return time == null ? "" : getText();
	}

	@Override
	public InputRange getDefaultInputRange() {
		return new InputRange(1, 8, "text");
	}
}
