package quabedex.base;

import java.util.regex.Pattern;

/**
 * A text-valued system variable (ids, ip, user agent, ext1..ext30). With a validator set, text
 * that does not match the pattern is refused and the old value kept.
 */
public final class StringVariable extends Variable2 {
	/**
	 * Starts empty; the validator is not applied to this initial value.
	 */
	private String text = "";
	private Pattern validator;

	public StringVariable(String name, SurveyScript script) {
		super(name, VARTYPE.SYSTEM, script);
	}

	public final void setValidator(Pattern validator) {
		this.validator = validator;
	}

	@Override
	public InputRange getDefaultInputRange() {
		return new InputRange(1, 64, "text");
	}

	@Override
	public Value getValue() {
		return Value.parse(text);
	}

	@Override
	public void setValue(Value value) {
		setValue(value == null ? "" : value.toString());
	}

	@Override
	public void setValue(String text) {
		String t = text == null ? "" : text;
		// A rejected text keeps the old value and is only logged; null counts as "" and must match
		// too.
		if (validator != null && !validator.matcher(t).matches()) {
			script.getLogger().warning("invalid value for " + name + ": " + t);
			return;
		}
		this.text = t;
	}

	@Override
	public String getText() {
		return text;
	}
}
