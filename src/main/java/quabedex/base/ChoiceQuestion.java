/*
 * Holds the labels of a choice question and the order in which they are shown. The constructor
 * assembles the label list from the definition, and getOrderedLabels builds the display list from
 * it. Once shuffled, the order is kept as state: getDataString writes it as positions, restore
 * reads it back, and reset drops it so the next call shuffles anew. getSortOrder passes on the
 * label codes in that same display order.
 */
package quabedex.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the single and multi choice questions: a list of labels (Labels, AddLabels and
 * InsertLabels of the definition), shown in script order or shuffled once per interview (Random).
 */
public abstract class ChoiceQuestion extends Question
{
	protected final ScriptBlock labelList;
	// display order as label positions; null = script order
	private List<Integer> order;

	public ChoiceQuestion(QuestionDefinition p_def) {
		super(p_def);
		// Without grid items the list starts as an empty block named after the question, so
		// AddLabels and InsertLabels can still be applied to it.
		labelList = p_def.getGridItems() != null ? p_def.getGridItems()
				: new ScriptBlock(name, new quabedex.base.tokenizer.Token[0], name, script, null, false);
		if (p_def.getAddLabels() != null) {
			labelList.addAll(p_def.getAddLabels());
		}
		if (p_def.getInsertedLabels() != null) {
			for (Integer start : p_def.getInsertedLabels().keySet()) {
				labelList.insertAt(start, p_def.getInsertedLabels().get(start));
			}
		}
	}

	public final ScriptBlock getLabelList() {
		return labelList;
	}

	/** labels in display order */
	protected final List<LabelEntry> getOrderedLabels() {
		List<LabelEntry> labels = labelList.getLabels();
		// The order is created only on first use. An order set by restore is used even when the
		// question is not random.
		if (definition.isRandom() && order == null) {
			order = new ArrayList<Integer>();
			for (int i = 0; i < labels.size(); i++) {
				order.add(i);
			}
			Collections.shuffle(order);
		}
		if (order == null) {
			return labels;
		}
		List<LabelEntry> out = new LinkedList<LabelEntry>();
		for (Integer pos : order) {
			// Positions beyond the current label count are skipped: with three labels, a stored
			// order "3 0 1" shows only labels 0 and 1.
			if (pos < labels.size()) {
				out.add(labels.get(pos));
			}
		}
		return out;
	}

	protected final String labelText(LabelEntry p_label) {
		return evaluate(p_label.getText());
	}

	@Override
	protected void initLabels() {
		labelList.init(script);
	}

	@Override
	public void reset() {
		super.reset();
		order = null;
	}

	@Override
	public boolean hasDataEntity() {
		return order != null;
	}

	/** the shuffled order as space separated label positions, e.g. "2 0 1" */
	@Override
	public String getDataString() {
		StringBuilder out = new StringBuilder();
		if (order != null) {
			for (Integer pos : order) {
				if (out.length() > 0) {
					out.append(' ');
				}
				out.append(pos);
			}
		}
		return out.toString();
	}

	@Override
	public void restore(String p_state, Logger p_logger) {
		order = null;
		if (p_state == null || p_state.trim().isEmpty()) {
			return;
		}
		List<Integer> restored = new ArrayList<Integer>();
		for (String part : p_state.trim().split("\\s+")) {
			try {
				restored.add(Integer.parseInt(part));
			} catch (NumberFormatException e) {
				p_logger.error("invalid label order of question " + name + ": " + p_state);
				// Order stays null after a bad part, so for a random question the next
				// getOrderedLabels call shuffles again.
				return;
			}
		}
		order = restored;
	}

	@Override
	public SortOrder getSortOrder(quabedex.base.tokenizer.Token[] p_parts) {
		List<Integer> codes = new LinkedList<Integer>();
		for (LabelEntry label : getOrderedLabels()) {
			codes.add(label.getCode());
		}
		return new SortOrder(codes);
	}
}
