/*
 * Builds a text from a multiple-choice question's answers. The constructor reads the question name
 * and the separators, and init resolves the question once the script is read. getText then joins
 * the evaluated texts of the labels whose variables hold 1. Until init finds a
 * MultiChoiceQuestion, the text is "".
 */
package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * "multiqtextinsert name = (q, ", ", " and ")": the texts of the labels chosen in the multi choice
 * question q, in label order, joined by the separator and, before the last one, by the last
 * separator (both optional; ", " by default).
 */
public final class MultiQTextInsert extends DerivedVariable {
	private String questionName;
	private String separator = ", ";
	private String lastSeparator;
	private ChoiceQuestion question;

	public MultiQTextInsert(String name, Token[] tokens, SurveyScript script) {
		super(name, VARTYPE.COMPUTE, script);
		Token[] args = Token.compact(tokens);
		// The first argument must be of token type 2, and one to three arguments are allowed.
		// Anything else logs an error and leaves questionName null, so init returns at once.
		if (args.length >= 1 && args.length <= 3 && args[0].getType() == 2) {
			questionName = args[0].getValue();
			if (args.length >= 2) {
				separator = args[1].getValue();
			}
			if (args.length == 3) {
				lastSeparator = args[2].getValue();
			}
		} else {
			script.getLogger().error("multiqtextinsert " + name + ": expected (question[, separator[, last separator]])");
		}
		// With fewer than three arguments, the last separator falls back to the separator: the
		// given one, or ", " by default.
		if (lastSeparator == null) {
			lastSeparator = separator;
		}
	}

	@Override
	public void init() {
		if (questionName == null) {
			return;
		}
		Question q = script.getQuestion(questionName);
		if (q instanceof MultiChoiceQuestion) {
			question = (ChoiceQuestion) q;
		} else {
			script.getLogger().error("multiqtextinsert " + name + ": no multi choice question " + questionName);
		}
	}

	@Override
	public String getText() {
		if (question == null) {
			return "";
		}
		List<String> chosen = new ArrayList<String>();
		for (LabelEntry label : question.getLabelList().getLabels()) {
			Variable2 answer = script.getVariable(questionName + "." + label.getCode());
			if (answer != null && answer.getValue().is(1)) {
				label.getText().evaluate(script);
				chosen.add(label.getText().toString());
			}
		}
		StringBuilder out = new StringBuilder();
		// E.g. choices A, B, C with ", " and " and " give "A, B and C". One choice gets no
		// separator, and none gives "".
		for (int i = 0; i < chosen.size(); i++) {
			if (i > 0) {
				out.append(i == chosen.size() - 1 ? lastSeparator : separator);
			}
			out.append(chosen.get(i));
		}
		return out.toString();
	}

	@Override
	public Value getValue() {
		return Value.parse(getText());
	}

	@Override
	public InputRange getDefaultInputRange() {
		return new InputRange(1, 255, "text");
	}
}
