/*
 * Holds a single-choice answer as one integer variable, reads it from posted form input, checks it
 * against the label list and renders the labels as radio buttons. readAnswer stores the trimmed
 * posted text or marks the answer missing. validate accepts a missing answer or any code found
 * among the labels, and otherwise returns the script's invalid-single message. renderInput checks
 * the button whose code equals the stored value.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/** singleq: one label out of a list, stored as the label code in the variable named like the question */
public class SingleChoiceQuestion extends ChoiceQuestion
{
	private final IntVariable answer;

	public SingleChoiceQuestion(QuestionDefinition p_def) {
		super(p_def);
		// The width is the number of characters in the largest label code, at least 1; for
		// example, a largest code of 12 gives width 2.
		answer = createIntVariable(name, Math.max(1, String.valueOf(labelList.getMaxCode()).length()));
	}

	@Override
	public List<Variable2> getVariables() {
		return new LinkedList<Variable2>(List.of(answer));
	}

	@Override
	public void readAnswer(ReplaceMap p_input) {
		String posted = p_input.get(name);
		if (posted == null || posted.trim().isEmpty()) {
			setMissing(answer);
			return;
		}
		answer.setValue(posted.trim());
	}

	@Override
	protected String validate() {
		if (isMissing(answer)) {
			return null;
		}
		// Integer.MIN_VALUE is the fallback for an unreadable value, so it matches no label unless
		// a label uses that code.
		int code = intValue(answer, Integer.MIN_VALUE);
		for (LabelEntry label : labelList.getLabels()) {
			if (label.getCode() == code) {
				return null;
			}
		}
		return script.getInvalidSingleMsg().toString();
	}

	@Override
	protected void renderInput(StringBuilder p_out, boolean p_input) {
		int current = intValue(answer, Integer.MIN_VALUE);
		p_out.append("<table class=\"qlabels\">\n");
		for (LabelEntry label : getOrderedLabels()) {
			String id = name + "_" + label.getCode();
			// All buttons share the question name, so the form posts one code. Each id joins the
			// name and the code, e.g. "q1_3", so the label's for attribute points at its own
			// button.
			p_out.append("<tr><td><input type=\"radio\" name=\"").append(escape(name)).append("\" id=\"").append(escape(id))
					.append("\" value=\"").append(label.getCode()).append('"');
			if (label.getCode() == current) {
				p_out.append(" checked");
			}
			if (!p_input) {
				p_out.append(" disabled");
			}
			p_out.append("></td><td><label for=\"").append(escape(id)).append("\">").append(labelText(label)).append("</label></td></tr>\n");
		}
		p_out.append("</table>\n");
	}
}
