package quabedex.base;

import quabedex.base.enums.VARSTATE;

/**
 * A numeric script value. A missing value (also what new Value() gives) keeps its number but
 * counts as not given: it prints as an empty text and equals no number.
 */
public final class Value {
	/**
	 * A missing value keeps whatever number is stored here, so check isMissing before using it.
	 */
	public double value;
	private VARSTATE state;

	public Value() {
		this(0.0, VARSTATE.missing);
	}

	public Value(double value) {
		this(value, VARSTATE.valid);
	}

	public Value(double value, VARSTATE state) {
		this.value = value;
		// A null state counts as valid.
		this.state = state == null ? VARSTATE.valid : state;
	}

	public final boolean is(int number) {
		// A missing value never equals a number, not even its own stored one.
		return !isMissing() && value == number;
	}

	public final void setMissing() {
		this.state = VARSTATE.missing;
	}

	public final boolean isMissing() {
		return state == VARSTATE.missing;
	}

	public final VARSTATE getState() {
		return state;
	}

	/**
	 * Parses a stored or entered number; "." and "," both count as decimal point. Empty, null or
	 * unreadable text gives a missing value.
	 */
	public static Value parse(String text) {
		if (text == null) {
			return new Value(0.0, VARSTATE.missing);
		}
		// The comma is replaced, not removed, so "1,5" gives 1.5 and "1,000" gives 1.0.
		// Double.parseDouble also accepts forms such as "1e3" or "NaN".
		String t = text.trim().replace(',', '.');
		if (t.isEmpty()) {
			return new Value(0.0, VARSTATE.missing);
		}
		try {
			return new Value(Double.parseDouble(t));
		} catch (NumberFormatException e) {
			return new Value(0.0, VARSTATE.missing);
		}
	}

	/**
	 * Whole numbers print without decimals (3.0 gives "3"); a missing value gives "".
	 */
	@Override
	public String toString() {
		if (isMissing()) {
			return "";
		}
		// Whole numbers below 1e15 in size print as a long, so -2.0 gives "-2". A fraction, a
		// larger value or NaN goes through Double.toString, so 2.5 gives "2.5" and 1e15 gives
		// "1.0E15".
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}
}
