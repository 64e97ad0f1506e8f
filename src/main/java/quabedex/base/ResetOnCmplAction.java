package quabedex.base;

import quabedex.base.tokenizer.Token;

/** resetoncmpl(): when the interview is completed, its case is reset so the id can start again. */
final class ResetOnCmplAction extends ScriptAction {

	ResetOnCmplAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		// Only sets the mark on the script; nothing is reset at this point.
		script.markExportDone(true);
	}
}
