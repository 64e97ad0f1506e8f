package quabedex.base;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * singlegridq: a grid of items (GridItems, rows) and labels (GridLabels, columns); each item has a
 * variable "question.item" holding the code of the chosen label.
 */
public class ScreenQuestion extends Question
{
	protected final ScriptBlock items;
	protected final ScriptBlock columns;
	private final Map<Integer, IntVariable> answers = new LinkedHashMap<Integer, IntVariable>();

	public ScreenQuestion(QuestionDefinition p_def) {
		super(p_def);
		items = gridItems(p_def, script);
		columns = gridLabels(p_def, script);
		for (LabelEntry item : items.getLabels()) {
			answers.put(item.getCode(), createIntVariable(name + "." + item.getCode(), Math.max(1, String.valueOf(columns.getMaxCode()).length())));
		}
	}

	static ScriptBlock gridItems(QuestionDefinition p_def, SurveyScript p_script) {
		if (p_def.getGridItems() != null) {
			return p_def.getGridItems();
		}
		return new ScriptBlock(p_def.getQuestionName(), new quabedex.base.tokenizer.Token[0], p_def.getQuestionName(), p_script, null, true);
	}

	static ScriptBlock gridLabels(QuestionDefinition p_def, SurveyScript p_script) {
		ScriptBlock out = null;
		for (ScriptBlock block : p_def.getGridLabels()) {
			if (block == null) {
				continue;
			}
			if (out == null) {
				out = block;
			} else {
				out.addAll(block);
			}
		}
		if (out == null) {
			out = new ScriptBlock(p_def.getQuestionName(), new quabedex.base.tokenizer.Token[0], p_def.getQuestionName(), p_script, null, false);
		}
		return out;
	}

	@Override
	protected void initLabels() {
		items.init(script);
		columns.init(script);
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
			if (posted == null || posted.trim().isEmpty()) {
				setMissing(entry.getValue());
			} else {
				entry.getValue().setValue(posted.trim());
			}
		}
	}

	@Override
	public String check() {
		String msg = super.check();
		if (msg != null && msg.equals(script.getMissingText())) {
			error = script.getItemMissingText();
			return error;
		}
		return msg;
	}

	@Override
	protected void renderInput(StringBuilder p_out, boolean p_input) {
		p_out.append("<table class=\"qgrid\">\n<tr><td></td>");
		for (LabelEntry column : columns.getLabels()) {
			p_out.append("<th>").append(evaluate(column.getText())).append("</th>");
		}
		p_out.append("</tr>\n");
		for (LabelEntry item : items.getLabels()) {
			String field = name + "." + item.getCode();
			IntVariable var = answers.get(item.getCode());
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
