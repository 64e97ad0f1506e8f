/*
 * Keeps a one-line text answer in a string variable named like the question. readAnswer stores the
 * trimmed posted text, or "" when the field is absent. renderInput writes the stored text back
 * into the input field, escaped.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/** openq: one line of free text in the variable named like the question */
public class OpenQuestion extends Question
{
	protected final StringVariable answer;

	public OpenQuestion(QuestionDefinition p_def) {
		super(p_def);
		answer = createStringVariable(name, 255);
	}

	@Override
	public List<Variable2> getVariables() {
		return new LinkedList<Variable2>(List.of(answer));
	}

	@Override
	public void readAnswer(ReplaceMap p_input) {
		String posted = p_input.get(name);
		answer.setValue(posted == null ? "" : posted.trim());
	}

	@Override
	protected void renderInput(StringBuilder p_out, boolean p_input) {
		p_out.append("<input type=\"text\" class=\"qopen\" name=\"").append(escape(name)).append("\" id=\"").append(escape(name))
				.append("\" value=\"").append(escape(answer.getText())).append('"');
		if (!p_input) {
			p_out.append(" disabled");
		}
		p_out.append(">\n");
	}
}
