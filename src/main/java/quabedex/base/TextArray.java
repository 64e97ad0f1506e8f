package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * A list of texts, "textarray name = {"a" "b" "c"}" or the labels of a question, indexed 1 to
 * size. The written texts become text elements name_1, name_2, ... and so are translated. Its
 * value is the number of texts, its text all texts separated by blanks.
 */
public final class TextArray extends DerivedVariable {
	private final TextElement[] texts;

	public TextArray(String name, Token[] tokens, SurveyScript script) {
		super(name, VARTYPE.TEXTARRAY, script);
		List<TextElement> list = new ArrayList<TextElement>();
		for (Token t : tokens) {
			collect(t, list);
		}
		texts = list.toArray(new TextElement[list.size()]);
	}

	public TextArray(String name, TextElement[] texts, SurveyScript script) {
		super(name, VARTYPE.TEXTARRAY, script);
		// The array passed in is kept, not copied.
		this.texts = texts;
	}

	private void collect(Token t, List<TextElement> list) {
		if (t.getType() == 1) {
			for (Token inner : ((quabedex.base.tokenizer.GroupToken) t).getTokens()) {
				collect(inner, list);
			}
		} else if (t.getType() == 3 || t.getType() == 2) {
			// Names follow the running count, so nested groups are numbered flat: {"a" {"b"}}
			// gives name_1 and name_2.
			list.add(script.addTextElement(name + "_" + (list.size() + 1), t.getValue()));
		} else if (t.getType() != 7) {
			script.getLogger().error("textarray " + name + ": invalid entry " + t.getText());
		}
	}

	public final int size() {
		return texts.length;
	}

	/**
	 * The text at index (1 to size), or null outside.
	 */
	public final String getText(int index) {
		// Indices are 1-based: getText(1) reads texts[0]; 0 and size + 1 give null.
		if (index < 1 || index > texts.length) {
			return null;
		}
		return texts[index - 1].toString();
	}

	@Override
	public Value getValue() {
		// The value is the count, e.g. 3 for {"a" "b" "c"}.
		return new Value(texts.length);
	}

	@Override
	public String getText() {
		StringBuilder out = new StringBuilder();
		for (TextElement t : texts) {
			if (out.length() > 0) {
				out.append(' ');
			}
			out.append(t.toString());
		}
		return out.toString();
	}

	@Override
	public InputRange getDefaultInputRange() {
		return null;
	}
}
