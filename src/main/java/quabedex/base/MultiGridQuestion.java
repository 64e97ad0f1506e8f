/*
 * Holds one 0/1 variable per item-and-column cell of a grid, keyed by the full field name. That
 * same string names the variable, the posted field and the checkbox. readAnswer marks each cell
 * from whether its field was posted, and isEmpty needs a tick in every row. renderInput writes the
 * rows after renderGridHeader and ends with the closing table tag.
 */
package quabedex.base;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * multigridq: a grid of items (rows) and labels (columns) where any cell may be ticked; every cell
 * has a variable "question.item.label" holding 1 or 0.
 */
public class MultiGridQuestion extends GridQuestion
{
	private final Map<String, IntVariable> answers = new LinkedHashMap<String, IntVariable>();

	public MultiGridQuestion(QuestionDefinition p_def) {
		super(p_def);
		for (LabelEntry item : items.getLabels()) {
			for (LabelEntry column : columns.getLabels()) {
				String field = name + "." + item.getCode() + "." + column.getCode();
				answers.put(field, createIntVariable(field, 1));
			}
		}
	}

	@Override
	public List<Variable2> getVariables() {
		return new LinkedList<Variable2>(answers.values());
	}

	/** with nomissing every item needs at least one ticked cell */
	@Override
	public boolean isEmpty() {
		// This returns true as soon as one item has no ticked cell. E.g. with three items and
		// ticks only in rows 1 and 2, the grid counts as empty. With no items at all, it never
		// does.
		for (LabelEntry item : items.getLabels()) {
			boolean any = false;
			for (LabelEntry column : columns.getLabels()) {
				IntVariable var = answers.get(name + "." + item.getCode() + "." + column.getCode());
				if (var != null && intValue(var, 0) == 1) {
					any = true;
				}
			}
			if (!any) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void readAnswer(ReplaceMap p_input) {
		for (Map.Entry<String, IntVariable> entry : answers.entrySet()) {
			String posted = p_input.get(entry.getKey());
			// A cell whose field is absent or empty, as with an unticked checkbox, becomes 0.
			entry.getValue().setNumericValue(new Value(posted != null && !posted.isEmpty() ? 1.0 : 0.0));
		}
	}

	@Override
	protected void renderInput(StringBuilder p_out, boolean p_input) {
		renderGridHeader(p_out);
		for (LabelEntry item : items.getLabels()) {
			p_out.append("<tr><td class=\"qgriditem\">").append(evaluate(item.getText())).append("</td>");
			for (LabelEntry column : columns.getLabels()) {
				String field = name + "." + item.getCode() + "." + column.getCode();
				IntVariable var = answers.get(field);
				p_out.append("<td><input type=\"checkbox\" name=\"").append(escape(field)).append("\" value=\"1\"");
				if (var != null && intValue(var, 0) == 1) {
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
