package quabedex.base;

import quabedex.base.tokenizer.Token;

/** incquota(quotavar): adds 1 to the count of the quota in the survey's quota list. */
final class IncQuotaAction extends ScriptAction {

	IncQuotaAction(Token[] params, SurveyScript script) {
		super("incquota", params);
	}

	@Override
	void execute(SurveyScript script) {
		addToQuota(1, script);
	}
}
