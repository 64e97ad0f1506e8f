/*
 * Checks a number against a range and digit counts. The option value, when set, passes at once,
 * and a value outside min..max fails. Otherwise the typed text is split at the decimal separator,
 * and the digit counts on each side must fall within the given bounds.
 */
package quabedex.base;

/**
 * "opennumformat name = minBefore maxBefore minAfter maxAfter min max [option] "error"": the
 * number of digits before and after the decimal separator, the range, and optionally one value
 * allowed outside the range (e.g. 99 for "don't know").
 */
public final class OpenNumFormat extends NumberFormat implements NamedObject {
	private final String name;
	private final int minBefore;
	private final int maxBefore;
	private final int minAfter;
	private final int maxAfter;
	private final double min;
	private final double max;
	private final String errorText;
	private final boolean hasOption;
	private final double option;
	private final SurveyScript script;

	public OpenNumFormat(String name, int[] digits, double min, double max, String errorText, boolean hasOption, double option,
			SurveyScript script) {
		this.name = name;
		this.minBefore = digits[0];
		this.maxBefore = digits[1];
		this.minAfter = digits[2];
		this.maxAfter = digits[3];
		this.min = min;
		this.max = max;
		this.errorText = errorText;
		this.hasOption = hasOption;
		this.option = option;
		this.script = script;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public boolean accepts(String input, double value) {
		if (hasOption && value == option) {
			return true;
		}
		if (value < min || value > max) {
			return false;
		}
		String digits = input == null ? "" : input.trim();
		// Grouping separators and one leading sign are dropped. The script's decimal separator is
		// looked for first, then '.'.
		digits = digits.replace(String.valueOf(script.getGroupingSeparator()), "");
		if (digits.startsWith("-") || digits.startsWith("+")) {
			digits = digits.substring(1);
		}
		int sep = digits.indexOf(script.getDecimalSeparator());
		if (sep < 0) {
			sep = digits.indexOf('.');
		}
		String before = sep < 0 ? digits : digits.substring(0, sep);
		String after = sep < 0 ? "" : digits.substring(sep + 1);
		if (!before.matches("[0-9]*") || !after.matches("[0-9]*")) {
			return false;
		}
		// An input with nothing before the separator, such as ",5" with decimal ',', counts as one
		// digit before it.
		if (before.isEmpty()) {
			before = "0";
		}
		// E.g. with digits 1 3 0 2 and decimal ',', "12,5" passes with 2 and 1 digits. "1234"
		// fails with 4 digits before the separator, and "1,255" fails with 3 after it.
		return before.length() >= minBefore && before.length() <= maxBefore && after.length() >= minAfter && after.length() <= maxAfter;
	}

	@Override
	public String getErrorText() {
		return errorText;
	}
}
