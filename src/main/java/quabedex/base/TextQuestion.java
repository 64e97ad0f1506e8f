/*
 * Renders the open answer as a five-row textarea whose name and id are the question name. It is
 * filled with the escaped current text and disabled when input is off.
 */
package quabedex.base;

/** textq: free text over several lines */
public class TextQuestion extends OpenQuestion
{
	public TextQuestion(QuestionDefinition p_def) {
		super(p_def);
	}

	@Override
	protected void renderInput(StringBuilder p_out, boolean p_input) {
		p_out.append("<textarea class=\"qtext\" name=\"").append(escape(name)).append("\" id=\"").append(escape(name)).append("\" rows=\"5\" cols=\"60\"");
		if (!p_input) {
			p_out.append(" disabled");
		}
		p_out.append('>').append(escape(answer.getText())).append("</textarea>\n");
	}
}
