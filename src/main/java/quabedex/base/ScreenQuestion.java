/*
 * Models a grid question where each item row takes one answer from the column labels, held in one
 * integer variable per item. The constructor creates the variables, and readAnswer fills them from
 * posted fields named like the variables. isEmpty reports whether any variable is still missing,
 * and renderInput draws one radio button per column in each row, checking the stored code.
 */
package quabedex.base;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * singlegridq: a grid of items (GridItems, rows) and labels (GridLabels, columns); each item has a
 * variable "question.item" holding the code of the chosen label.
 */
public class ScreenQuestion extends GridQuestion
{
	/**
	 * Keyed by item code; insertion order keeps getVariables and readAnswer in item order.
	 */
	private final Map<Integer, IntVariable> answers = new LinkedHashMap<Integer, IntVariable>();

	public ScreenQuestion(QuestionDefinition p_def) {
		super(p_def);
		for (LabelEntry item : items.getLabels()) {
			// The width is the digit count of the highest column code, at least 1: a highest code
			// of 12 gives width 2.
			answers.put(item.getCode(), createIntVariable(name + "." + item.getCode(), Math.max(1, String.valueOf(columns.getMaxCode()).length())));
		}
	}

	@Override
	public List<Variable2> getVariables() {
		return new LinkedList<Variable2>(answers.values());
	}

	/** with nomissing every item needs an answer */
	@Override
	public boolean isEmpty() {
		for (IntVariable var : answers.values()) {
			if (isMissing(var)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void readAnswer(ReplaceMap p_input) {
		for (Map.Entry<Integer, IntVariable> entry : answers.entrySet()) {
			String posted = p_input.get(name + "." + entry.getKey());
			// A blank or absent field marks the item missing, so isEmpty then reports true.
			if (posted == null || posted.trim().isEmpty()) {
				setMissing(entry.getValue());
			} else {
				entry.getValue().setValue(posted.trim());
			}
		}
	}

	@Override
	protected void renderInput(StringBuilder p_out, boolean p_input) {
		renderGridHeader(p_out);
		for (LabelEntry item : items.getLabels()) {
			String field = name + "." + item.getCode();
			IntVariable var = answers.get(item.getCode());
			// An item without a variable gets Integer.MIN_VALUE, the same fallback passed to
			// intValue, so a column is checked only when its code equals the stored value.
			int current = var == null ? Integer.MIN_VALUE : intValue(var, Integer.MIN_VALUE);
			p_out.append("<tr><td class=\"qgriditem\">").append(evaluate(item.getText())).append("</td>");
			for (LabelEntry column : columns.getLabels()) {
				p_out.append("<td><input type=\"radio\" name=\"").append(escape(field)).append("\" value=\"").append(column.getCode()).append('"');
				if (column.getCode() == current) {
					p_out.append(" checked");
				}
				if (!p_input) {
					p_out.append(" disabled");
				}
				p_out.append("></td>");
			}
			p_out.append("</tr>\n");
		}
		p_out.append("</table>\n");
	}
}
