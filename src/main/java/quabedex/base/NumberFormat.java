package quabedex.base;

/**
 * The accepted input of a numeric question.
 */
public abstract class NumberFormat {

	/**
	 * True when the input as typed and its number are allowed.
	 */
	public abstract boolean accepts(String input, double value);

	/**
	 * The message shown when an input is not accepted.
	 */
	public abstract String getErrorText();
}
