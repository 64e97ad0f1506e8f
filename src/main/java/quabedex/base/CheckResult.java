package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * The outcome of checking the answers of a screen: passed, the error texts, and whether the
 * interview may go on to the next screen by itself.
 */
public class CheckResult
{
	/**
	 * Starts true, so a result with no addError call passes.
	 */
	public boolean passed = true;
	public boolean autoForward = true;
	public final List<String> messages = new LinkedList<String>();

	public final void addError(String p_message) {
		// Any error fails the check; autoForward is left unchanged.
		passed = false;
		messages.add(p_message);
	}
}
