/*
 * Reads a numeric answer into one variable and keeps the trimmed input in rawInput. Validation and
 * redisplay can then use the input even when it is not a number. readAnswer stores the parsed
 * number or marks the variable missing. validate first rejects text that does not parse, then
 * applies the question's NumberFormat, and reset clears rawInput after the base reset.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * numq: a number, read with the script's decimal and grouping separators and checked against the
 * question's format (Format name -> opennumformat).
 */
public class NumericQuestion extends Question
{
	private final IntVariable answer;
	private String rawInput;

	public NumericQuestion(QuestionDefinition p_def) {
		super(p_def);
		answer = createIntVariable(name, 15);
	}

	@Override
	public List<Variable2> getVariables() {
		return new LinkedList<Variable2>(List.of(answer));
	}

	@Override
	public void readAnswer(ReplaceMap p_input) {
		String posted = p_input.get(name);
		rawInput = posted == null ? "" : posted.trim();
		Double number = parse(rawInput);
		if (number == null) {
			setMissing(answer);
		} else {
			answer.setNumericValue(new Value(number.doubleValue()));
		}
	}

	/** null when empty or not a number */
	private Double parse(String p_text) {
		if (p_text.isEmpty()) {
			return null;
		}
		// Grouping separators are removed before the decimal separator becomes '.'. E.g. with
		// grouping '.' and decimal ',', "1.234,5" turns into "1234.5".
		String text = p_text.replace(String.valueOf(script.getGroupingSeparator()), "").replace(script.getDecimalSeparator(), '.');
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public boolean isEmpty() {
		// Only an input with nothing typed counts as empty. Unparsable text also leaves the
		// variable missing, but is not empty, so validate gets to report it.
		return isMissing(answer) && (rawInput == null || rawInput.isEmpty());
	}

	@Override
	protected String validate() {
		NumberFormat format = definition.getNumFormat();
		if (rawInput != null && !rawInput.isEmpty() && parse(rawInput) == null) {
			return format != null ? format.getErrorText() : Ressources.texts.get("ERR_INVALID_VALUE");
		}
		// The format gets the input as typed, so its digit counts see what the user entered. After
		// reset, rawInput is null and the variable's text is used instead.
		if (format != null && !isMissing(answer) && !format.accepts(rawInput != null ? rawInput : answer.getText(), answer.getValue().value)) {
			return format.getErrorText();
		}
		return null;
	}

	@Override
	public void reset() {
		super.reset();
		rawInput = null;
	}

	@Override
	protected void renderInput(StringBuilder p_out, boolean p_input) {
		String shown = rawInput != null && !rawInput.isEmpty() ? rawInput : answer.getText();
		p_out.append("<input type=\"text\" class=\"qnum\" name=\"").append(escape(name)).append("\" id=\"").append(escape(name))
				.append("\" value=\"").append(escape(shown)).append('"');
		if (definition.getDatalist() != null) {
			p_out.append(" list=\"").append(escape(name)).append("_list\" data-source=\"").append(escape(definition.getDatalist().getSource())).append('"');
		}
		if (!p_input) {
			p_out.append(" disabled");
		}
		p_out.append(">\n");
		if (definition.getDatalist() != null) {
			p_out.append("<datalist id=\"").append(escape(name)).append("_list\"></datalist>\n");
		}
	}
}
