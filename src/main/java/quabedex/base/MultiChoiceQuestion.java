/*
 * Turns a multiple-choice question into one 0/1 variable per label, kept by label code in label
 * order. readAnswer sets each variable from its posted checkbox, and validate counts the 1s
 * against the script's answer limits. renderInput draws one checkbox per label, checked from those
 * same variables.
 */
package quabedex.base;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * multiq: any number of labels; every label has a variable "question.code" that holds 1 when the
 * label is chosen and 0 otherwise.
 */
public class MultiChoiceQuestion extends ChoiceQuestion
{
	/**
	 * The LinkedHashMap keeps the label list's order, and getVariables passes that order on.
	 */
	private final Map<Integer, IntVariable> answers = new LinkedHashMap<Integer, IntVariable>();

	public MultiChoiceQuestion(QuestionDefinition p_def) {
		super(p_def);
		for (LabelEntry label : labelList.getLabels()) {
			answers.put(label.getCode(), createIntVariable(name + "." + label.getCode(), 1));
		}
	}

	@Override
	public List<Variable2> getVariables() {
		return new LinkedList<Variable2>(answers.values());
	}

	@Override
	public boolean isEmpty() {
		for (IntVariable var : answers.values()) {
			if (intValue(var, 0) == 1) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void readAnswer(ReplaceMap p_input) {
		for (Map.Entry<Integer, IntVariable> entry : answers.entrySet()) {
			String posted = p_input.get(name + "." + entry.getKey());
			// An unticked checkbox is not posted at all, so a missing or empty field stores 0
			// rather than keeping the earlier value.
			entry.getValue().setNumericValue(new Value(posted != null && !posted.isEmpty() ? 1.0 : 0.0));
		}
	}

	@Override
	protected String validate() {
		int chosen = 0;
		for (IntVariable var : answers.values()) {
			if (intValue(var, 0) == 1) {
				chosen++;
			}
		}
		// Zero ticks are never reported here. E.g. with a minimum of 2 and a maximum of 3, one or
		// four ticks return the message, and two or three return null.
		if (chosen > 0 && (chosen < script.getMinNumAnswers() || chosen > script.getMaxNumAnswers())) {
			return script.getInvalidSingleMsg().toString();
		}
		return null;
	}

	@Override
	protected void renderInput(StringBuilder p_out, boolean p_input) {
		p_out.append("<table class=\"qlabels\">\n");
		for (LabelEntry label : getOrderedLabels()) {
			String field = name + "." + label.getCode();
			// The rows follow getOrderedLabels rather than the map's order, so each variable is
			// looked up by code. A code with no entry is drawn unchecked.
			IntVariable var = answers.get(label.getCode());
			p_out.append("<tr><td><input type=\"checkbox\" name=\"").append(escape(field)).append("\" id=\"").append(escape(field))
					.append("\" value=\"1\"");
			if (var != null && intValue(var, 0) == 1) {
				p_out.append(" checked");
			}
			if (!p_input) {
				p_out.append(" disabled");
			}
			p_out.append("></td><td><label for=\"").append(escape(field)).append("\">").append(labelText(label)).append("</label></td></tr>\n");
		}
		p_out.append("</table>\n");
	}
}
