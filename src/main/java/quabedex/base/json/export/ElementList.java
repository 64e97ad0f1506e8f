/*
 * Keeps three separate name sets, so a name added as a block is found only by containsBlock and
 * never as a screen or question. Adding the same name twice changes nothing, and lookups of names
 * never added return false.
 */
package quabedex.base.json.export;

import java.util.LinkedHashSet;
import java.util.Set;

/** Names of blocks, screens and questions, e.g. a whitelist or the elements it removed. */
public class ElementList
{
	/**
	 * LinkedHashSet drops duplicates but keeps the order in which names were first added.
	 */
	private final Set<String> blocks = new LinkedHashSet<String>();
	private final Set<String> screens = new LinkedHashSet<String>();
	private final Set<String> questions = new LinkedHashSet<String>();

	public final boolean containsBlock(String p_name) {
		return blocks.contains(p_name);
	}

	public final boolean containsScreen(String p_name) {
		return screens.contains(p_name);
	}

	public final boolean containsQuestion(String p_name) {
		return questions.contains(p_name);
	}

	public final void addBlock(String p_name) {
		blocks.add(p_name);
	}

	public final void addScreen(String p_name) {
		screens.add(p_name);
	}

	public final void addQuestion(String p_name) {
		questions.add(p_name);
	}
}
