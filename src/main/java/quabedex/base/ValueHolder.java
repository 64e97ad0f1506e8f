package quabedex.base;

/**
 * A value for a template placeholder: the current text of a variable or, without one, a fixed
 * text.
 */
public final class ValueHolder {
	private final Variable variable;
	private final String text;

	public ValueHolder(Variable variable, String text) {
		this.variable = variable;
		this.text = text;
	}

	public final String getText() {
		// A variable takes precedence over the text, even when both are given. A null text gives
		// "".
		if (variable != null) {
			return variable.getText();
		}
		return text == null ? "" : text;
	}
}
