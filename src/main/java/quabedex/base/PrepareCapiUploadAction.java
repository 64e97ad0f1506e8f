package quabedex.base;

import quabedex.base.tokenizer.Token;

/** preparecapiupload(): when the interview ends, its case is queued for the CAPI upload. */
final class PrepareCapiUploadAction extends ScriptAction {

	PrepareCapiUploadAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		script.markUntranslatable(true);
	}
}
