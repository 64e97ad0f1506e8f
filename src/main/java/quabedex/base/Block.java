package quabedex.base;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.json.export.ElementList;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenizerException;

/**
 * The order of the interview: "block NAME = (s1 s2 b1 ...)" lists screens and other blocks; the
 * lines after it may give "flt = condition" (the block is skipped while it does not hold) and
 * "random" (the parts are shuffled once per interview). Every screen is also wrapped in a block of
 * its own. The main block keeps the path of the screens shown, which the back button walks.
 */
public class Block implements NamedObject
{
	private final String name;
	private final Screen2 screen;
	private final SurveyRepository repository;
	private final List<String> partNames = new LinkedList<String>();
	private final List<Block> parts = new ArrayList<Block>();
	private ObjectRegistry registry;
	private ElementList removedElements;
	private Condition filter;
	private boolean random;
	// the shuffled order of the parts (random); null = script order
	private List<String> order;
	private final LinkedList<String> path = new LinkedList<String>();
	private SurveyScript script;

	public Block(String p_name, Token[] p_tokens, SurveyScript p_script, ObjectRegistry p_registry, DefinitionReader p_reader, SurveyRepository p_repository,
			Logger p_logger, ElementList p_removed) {
		this.name = p_name;
		this.screen = null;
		this.script = p_script;
		this.repository = p_repository;
		this.registry = p_registry;
		this.removedElements = p_removed;
		for (Token token : p_tokens) {
			// Type-2 tokens name the parts; type-7 tokens are passed over, anything else is
			// logged.
			if (token.getType() == 2) {
				partNames.add(token.getValue());
			} else if (token.getType() != 7) {
				p_logger.error("Block " + p_name + ": invalid entry " + token.getText());
			}
		}
		// Only flt and random lines belong to the block; the first other line is pushed back for
		// the next reader.
		while (p_reader.hasNext()) {
			Token[] tokens;
			try {
				tokens = p_reader.next().tokenize();
			} catch (TokenizerException e) {
				p_logger.error("block definition " + p_name + ": " + e.getMessage());
				continue;
			}
			if (tokens == null || tokens.length == 0) {
				continue;
			}
			SCRIPT_COMMAND command = SurveyScript.parseCommand(tokens[0].getText().toLowerCase());
			// flt counts only with a type-8 second token and at least three tokens; a later one
			// replaces the earlier with a warning.
			if (command == SCRIPT_COMMAND.flt && tokens.length > 2 && tokens[1].getType() == 8) {
				QuestionDefinition.warnOverriding(p_logger, tokens[0].getText(), filter);
				filter = new Condition(tokens);
			} else if (command == SCRIPT_COMMAND.random && tokens.length == 1) {
				random = true;
			} else {
				p_reader.pushBack();
				break;
			}
		}
	}

	/** the block of a single screen */
	public Block(String p_name, Screen2 p_screen, SurveyRepository p_repository) {
		this.name = p_name;
		this.screen = p_screen;
		this.repository = p_repository;
	}

	@Override
	public final String getName() {
		return name;
	}

	public final void init(SurveyScript p_script) {
		this.script = p_script;
		if (screen != null) {
			screen.init();
			return;
		}
		// Rebuilt on every init, so a repeated init does not add parts twice.
		parts.clear();
		for (String partName : partNames) {
			Object part = registry.get(partName);
			if (part instanceof Block) {
				// A block listing itself is skipped, so init does not recurse into itself.
				if (part == this) {
					p_script.getLogger().error("Block " + name + " contains itself");
					continue;
				}
				parts.add((Block) part);
				((Block) part).init(p_script);
			} else if (removedElements == null || !removedElements.containsScreen(partName) && !removedElements.containsBlock(partName)) {
				p_script.getLogger().error("Block " + name + ": screen or block " + partName + " not found");
			}
		}
		if (filter != null) {
			filter.init(p_script);
		}
	}

	/** the parts in their current order */
	private List<Block> orderedParts() {
		// Example: order "b3 b1" over parts b1 b2 b3 gives b3 b1 b2; unknown names are skipped,
		// unlisted parts follow in script order.
		if (order == null) {
			return parts;
		}
		List<Block> out = new ArrayList<Block>();
		for (String partName : order) {
			for (Block part : parts) {
				if (part.name.equals(partName)) {
					out.add(part);
				}
			}
		}
		for (Block part : parts) {
			if (!out.contains(part)) {
				out.add(part);
			}
		}
		return out;
	}

	private boolean isActive() {
		return filter == null || script == null || script.isIgnoreFilter() || filter.evaluate();
	}

	/** the screens in interview order; with p_activeOnly blocks whose filter does not hold are left out */
	private void collect(List<Screen2> p_out, boolean p_activeOnly) {
		if (screen != null) {
			p_out.add(screen);
			return;
		}
		if (p_activeOnly && !isActive()) {
			return;
		}
		for (Block part : orderedParts()) {
			part.collect(p_out, p_activeOnly);
		}
	}

	public final LinkedHashMap<String, Screen2> getScreens() {
		List<Screen2> all = new LinkedList<Screen2>();
		collect(all, false);
		LinkedHashMap<String, Screen2> out = new LinkedHashMap<String, Screen2>();
		for (Screen2 s : all) {
			// A screen in several blocks keeps its first position.
			out.put(s.getName(), s);
		}
		return out;
	}

	public final int getScreenCount() {
		return getScreens().size();
	}

	public final Screen2 findScreen(String p_name) {
		return getScreens().get(p_name);
	}

	/** this block or the block of that name inside it */
	public final Block getBlock(String p_name) {
		if (name.equals(p_name)) {
			return this;
		}
		for (Block part : parts) {
			Block found = part.getBlock(p_name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** how often every question appears on the screens of this block */
	public final void countQuestions(Map<String, QuestionCount> p_counts) {
		for (Screen2 s : getScreens().values()) {
			for (Question question : s.getQuestions()) {
				QuestionCount count = p_counts.get(question.getName());
				// Questions without an entry are not counted; a screen in several blocks counts
				// once.
				if (count != null) {
					count.increment();
				}
			}
		}
	}

	public final void reset() {
		order = null;
		path.clear();
		if (screen != null) {
			screen.reset();
		}
		for (Block part : parts) {
			part.reset();
		}
	}

	/** shuffles the parts of random blocks that have no order yet */
	public final void prepare() {
		// A shuffle stays until reset or setState, so later calls keep the order.
		if (random && order == null) {
			order = new ArrayList<String>();
			for (Block part : parts) {
				order.add(part.name);
			}
			Collections.shuffle(order);
		}
		for (Block part : parts) {
			part.prepare();
		}
	}

	/** the part order of a random block, names separated by blanks; "" in script order */
	public final String getState() {
		return order == null ? "" : String.join(" ", order);
	}

	public final void setState(String p_state) {
		if (p_state == null || p_state.trim().isEmpty()) {
			order = null;
			return;
		}
		order = new ArrayList<String>();
		for (String partName : p_state.trim().split("\\s+")) {
			order.add(partName);
		}
	}

	/** every block below this one (with itself) that has a state */
	public final Map<String, String> getBlockStates() {
		Map<String, String> out = new LinkedHashMap<String, String>();
		if (order != null) {
			out.put(name, getState());
		}
		for (Block part : parts) {
			out.putAll(part.getBlockStates());
		}
		return out;
	}

	/** the screens shown so far, names separated by blanks */
	public final String getPath() {
		return String.join(" ", path);
	}

	public final void setPath(Token[] p_tokens) {
		path.clear();
		for (Token token : p_tokens) {
			if (token.getType() == 2) {
				path.add(token.getValue());
			}
		}
	}

	/** the order of the parts of the named block as their positions in the script, e.g. [3, 1, 2] */
	public final SortOrder getSortOrder(String p_name) {
		Block block = getBlock(p_name);
		if (block == null || block.screen != null) {
			return null;
		}
		List<Integer> positions = new LinkedList<Integer>();
		for (Block part : block.orderedParts()) {
			positions.add(block.parts.indexOf(part) + 1);
		}
		return new SortOrder(positions);
	}

	/** true when a screen was shown before the given one */
	final boolean hasPrevious(Screen2 p_current) {
		int pos = path.lastIndexOf(p_current.getName());
		// Path "s1 s2": current s2 gives true, s1 false, a screen not yet on the path true.
		return pos > 0 || pos < 0 && !path.isEmpty();
	}

	/** steps back from the current screen; the visible screen shown before it, or null (the path stays) */
	final Screen2 back(Screen2 p_current) {
		int pos = path.lastIndexOf(p_current.getName());
		// Starts before the current screen, or at the end when it is not on the path; invisible
		// screens are skipped.
		for (int i = (pos >= 0 ? pos : path.size()) - 1; i >= 0; i--) {
			Screen2 previous = findScreen(path.get(i));
			if (previous != null && previous.isVisible()) {
				// Example: path "s1 s2 s3", current s3, s2 invisible: returns s1, path becomes
				// "s1".
				while (path.size() > i + 1) {
					path.removeLast();
				}
				return previous;
			}
		}
		return null;
	}

	/**
	 * Shows the next screen: for a screen block its screen; otherwise the first visible screen
	 * after p_from (from the start when null), following a jump set on p_from (setnext). When no
	 * screen is left, the interview is finished (while post-editing, the last screen stays).
	 */
	public final void render(PrintWriter p_out, Screen2 p_from, boolean p_forward, Logger p_logger, DatabaseAccess p_db, RespondentInfo p_info) {
		if (screen != null) {
			screen.show(p_out);
			return;
		}
		// all screens in order, so a screen whose block no longer applies still has its place
		List<Screen2> sequence = new LinkedList<Screen2>();
		collect(sequence, false);
		List<Screen2> active = new LinkedList<Screen2>();
		collect(active, true);
		int start = 0;
		if (p_from != null) {
			String jump = p_from.getNextScreen();
			if (jump != null) {
				// A jump is used once: it is cleared before its target is looked up.
				p_from.setNextScreen(null);
				script.removeNextScreenJumps(p_from.getName());
			}
			int target = jump != null ? indexOf(sequence, jump) : -1;
			if (jump != null && target < 0) {
				p_logger.error("setnext: screen " + jump + " not found");
			}
			// An unknown target falls back to the screen after p_from; p_from not in the sequence
			// starts at the beginning.
			start = target >= 0 ? target : indexOf(sequence, p_from.getName()) + 1;
		}
		for (int i = start; i < sequence.size(); i++) {
			Screen2 next = sequence.get(i);
			// Skipped screens, filtered or invisible, have their questions cleared.
			if (active.contains(next) && next.isVisible()) {
				// Numbered once, on first show, from the path length: after two screens on the
				// path it gets 3.
				if (next.getOrder() <= 0) {
					next.setOrder(path.size() + 1);
				}
				path.add(next.getName());
				if (script.isAutoChangePbar()) {
					// Progress is the position among all screens: the fifth sets 5 even if earlier
					// ones were skipped.
					script.getProgressBar().setValue(i + 1);
				}
				next.show(p_out);
				return;
			}
			for (Question question : next.getQuestions()) {
				question.clearIfFiltered();
			}
		}
		// In edit mode running off the end shows p_from again; without p_from the interview
		// finishes.
		if (script.isEditMode() && p_from != null) {
			p_from.show(p_out);
			return;
		}
		repository.finishSurvey(true, null, true, true, true, false, p_out);
	}

	private static int indexOf(List<Screen2> p_sequence, String p_name) {
		for (int i = 0; i < p_sequence.size(); i++) {
			if (p_sequence.get(i).getName().equals(p_name)) {
				return i;
			}
		}
		return -1;
	}
}
