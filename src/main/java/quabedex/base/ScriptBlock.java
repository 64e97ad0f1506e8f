package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * A label list of a question (Labels, AddLabels, InsertLabels, GridItems, GridLabels, HtmlLabels).
 * The tokens are entries separated by ",": a text, optionally led by its code, e.g.
 * ("yes", "no") or (1 "yes", 2 "no"). An entry without a code gets the code after the previous one,
 * starting at 1. With p_translatable the texts are registered as text elements of the script
 * (named p_name_code), so translations and the text export reach them.
 */
public class ScriptBlock
{
	private final Condition filter;
	private final List<LabelEntry> labels = new ArrayList<LabelEntry>();
	private String questionName;

	public ScriptBlock(String p_name, Token[] p_tokens, String p_questionName, SurveyScript p_script, Condition p_filter, boolean p_translatable) {
		this.questionName = p_questionName;
		this.filter = p_filter;
		int code = 0;
		for (Token[] entry : Token.splitAt(p_tokens, 7)) {
			String text = null;
			Integer given = null;
			for (Token token : entry) {
				// Only the first string and the first integer word of an entry count; further ones
				// are ignored.
				if (token.getType() == 3 && text == null) {
					text = token.getValue();
				} else if (token.getType() == 2 && given == null && ScriptValueParser.isInteger(token.getValue())) {
					given = ScriptValueParser.parseInt(token.getValue());
				} else if (token.getType() == 4) {
					// an entry written as a group: (code "text")
					for (Token inner : ((quabedex.base.tokenizer.GroupToken) token).getTokens()) {
						if (inner.getType() == 3 && text == null) {
							text = inner.getValue();
						} else if (inner.getType() == 2 && given == null && ScriptValueParser.isInteger(inner.getValue())) {
							given = ScriptValueParser.parseInt(inner.getValue());
						}
					}
				}
			}
			// An entry without text uses no code; an empty entry, e.g. after a trailing ",", is
			// skipped without logging.
			if (text == null) {
				if (entry.length > 0) {
					p_script.getLogger().error("invalid label entry in " + p_name + ": " + Token.join(entry));
				}
				continue;
			}
			// A given code restarts the count, e.g. (5 "a", "b") gives codes 5 and 6.
			code = given != null ? given : code + 1;
			// Texts that are not translatable get an empty element name.
			String elementName = p_translatable ? p_name + "_" + code : "";
			labels.add(new LabelEntry(code, p_script.addTextElement(elementName, text)));
		}
	}

	public final void setQuestionName(String p_questionName) {
		this.questionName = p_questionName;
	}

	/** the labels; none while the filter of the list does not hold */
	public final List<LabelEntry> getLabels() {
		// The filter is evaluated on every call; a new empty list is returned, not the stored one.
		if (filter != null && !filter.evaluate()) {
			return new ArrayList<LabelEntry>();
		}
		return labels;
	}

	public final int getMaxCode() {
		int max = 0;
		// Ignores the filter; 0 for an empty list.
		for (LabelEntry label : labels) {
			max = Math.max(max, label.getCode());
		}
		return max;
	}

	/** appends the labels of another list (AddLabels) */
	public final void addAll(ScriptBlock p_other) {
		// The entries are shared with the other list, not copied.
		labels.addAll(p_other.labels);
	}

	/** inserts the labels of another list before the first label whose code is p_code or higher (InsertLabels) */
	public final void insertAt(int p_code, ScriptBlock p_other) {
		// Without a label of p_code or higher the labels go to the end.
		int pos = labels.size();
		for (int i = 0; i < labels.size(); i++) {
			if (labels.get(i).getCode() >= p_code) {
				pos = i;
				break;
			}
		}
		labels.addAll(pos, p_other.labels);
	}

	public final void init(SurveyScript p_script) {
		if (filter != null) {
			filter.init(p_script);
		}
	}
}
