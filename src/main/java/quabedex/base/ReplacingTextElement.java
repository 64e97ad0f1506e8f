/*
 * Substitutes script variable texts into the element each time it becomes a string, and in check
 * mode warns at init about placeholders that name no variable. Each entry point stores the script
 * it gets, so toString uses the one from the latest setText, init or evaluate.
 */
package quabedex.base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text element in which %name% stands for the current text of the script variable name, e.g.
 * "Hello %firstname%". A %...% that names no variable stays as written.
 */
public final class ReplacingTextElement extends TextElement {
	/**
	 * A name starts with a letter or underscore and may hold dots, so %a.b% is one placeholder
	 * while %1% is never matched.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z_][A-Za-z0-9_.]*)%");
	private SurveyScript script;

	public ReplacingTextElement(String name, String text, SurveyScript script) {
		super(name, text);
		this.script = script;
	}

	@Override
	public void setText(String text, SurveyScript script) {
		super.setText(text, script);
		this.script = script;
	}

	@Override
	public void init(SurveyScript script) {
		this.script = script;
		if (script.getLogger().isCheckEnabled()) {
			Matcher m = PLACEHOLDER.matcher(text);
			while (m.find()) {
				if (script.getVariable(m.group(1)) == null) {
					script.getLogger().notice("text " + name + ": no variable named " + m.group(1));
				}
			}
		}
	}

	@Override
	public void evaluate(SurveyScript script) {
		this.script = script;
	}

	@Override
	public String toString() {
		if (script == null || text.indexOf('%') < 0) {
			return text;
		}
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			Variable2 var = script.getVariable(m.group(1));
			String replacement = var != null ? var.getText() : m.group(0);
			// quoteReplacement keeps a $ or backslash in the variable's text literal instead of
			// being read as a group reference.
			m.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(out);
		return out.toString();
	}
}
