/*
 * Stores a posted password in a string variable, or "" when the field is absent. renderInput
 * writes no value attribute, so the field is blank on every page.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/** passwdq: like openq, but the input is hidden and never written back into the page */
public class PasswordQuestion extends Question
{
	private final StringVariable answer;

	public PasswordQuestion(QuestionDefinition p_def) {
		super(p_def);
		answer = createStringVariable(name, 64);
	}

	@Override
	public List<Variable2> getVariables() {
		return new LinkedList<Variable2>(List.of(answer));
	}

	@Override
	public void readAnswer(ReplaceMap p_input) {
		String posted = p_input.get(name);
		// The input is not trimmed, unlike in OpenQuestion, so leading and trailing blanks stay
		// part of the password.
		answer.setValue(posted == null ? "" : posted);
	}

	@Override
	protected void renderInput(StringBuilder p_out, boolean p_input) {
		p_out.append("<input type=\"password\" class=\"qpassword\" name=\"").append(escape(name)).append("\" id=\"").append(escape(name)).append('"');
		if (!p_input) {
			p_out.append(" disabled");
		}
		p_out.append(">\n");
	}
}
