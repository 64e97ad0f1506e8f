package quabedex.base;

import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;

/**
 * insertlabels(question, code, ("text", ...)): inserts the labels into the choice question before
 * its first label with that code or a higher one, once per interview; labels are written as in
 * Labels(...).
 */
final class InsertLabelsAction extends ScriptAction {
	/**
	 * Kept per action instance; once true, later runs do nothing.
	 */
	private boolean inserted;

	InsertLabelsAction(Token[] params) {
		super("insertlabels", params);
	}

	@Override
	void execute(SurveyScript script) {
		if (inserted) {
			return;
		}
		Question question = script.getQuestion(name(0));
		// The third argument must be a group token of type 4 holding the label texts.
		if (!(question instanceof ChoiceQuestion) || args.size() < 3 || args.get(2)[0].getType() != 4) {
			script.logError(keyword + ": no choice question or no label list: " + name(0));
			return;
		}
		Token[] labels = ((GroupToken) args.get(2)[0]).getTokens();
		((ChoiceQuestion) question).getLabelList().insertAt(intValue(1, script), new ScriptBlock(name(0), labels, name(0), script, null, false));
		// Set only after a successful insertion, so a failed attempt is tried again on the next
		// run.
		inserted = true;
	}
}
