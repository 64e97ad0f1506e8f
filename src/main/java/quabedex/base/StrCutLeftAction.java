/*
 * Copies part of one variable's text into another; the n given to cut is clamped, and subclasses
 * override cut to choose which end is kept.
 */
package quabedex.base;

/** strcutleft(target, source, n): target gets the first n characters of the source's text. */
class StrCutLeftAction extends ScriptAction {
	private final String target;
	private final String source;
	private final int length;

	StrCutLeftAction(String target, String source, int length) {
		this.target = target;
		this.source = source;
		this.length = length;
	}

	@Override
	final void execute(SurveyScript script) {
		Variable2 from = script.getVariableChecked(source);
		Variable2 to = script.getVariableChecked(target);
		if (from != null && to != null) {
			String text = from.getText();
			// The clamp keeps n between 0 and the text length, so substring cannot throw; for
			// example, a length of 10 on "abc" gives 3 and a negative length gives 0.
			to.setValue(cut(text, Math.max(0, Math.min(length, text.length()))));
		}
	}

	String cut(String text, int n) {
		return text.substring(0, n);
	}
}
