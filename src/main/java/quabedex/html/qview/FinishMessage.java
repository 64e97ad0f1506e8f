package quabedex.html.qview;

import quabedex.base.SurveyScript;

/**
 * The page in which the finished message of an interview is shown: the given layout, or without
 * one the layout of the script's renderer (template.html).
 */
public final class FinishMessage {

	private final HtmlTemplate layout;
	private final SurveyScript script;

	public FinishMessage(HtmlTemplate layout, SurveyScript script) {
		this.layout = layout;
		this.script = script;
	}

	public final HtmlTemplate getLayout() {
		if (layout != null)
			return layout;
		// Without a layout, the script's renderer must be a QViewProperties, or the cast throws
		// ClassCastException.
		return ((QViewProperties) script.getScreenRenderer()).getLayout();
	}

	public final SurveyScript getScript() {
		return script;
	}
}
