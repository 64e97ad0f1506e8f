package quabedex.base;

import quabedex.base.tokenizer.Token;

/** decquota(quotavar): subtracts 1 from the count of the quota in the survey's quota list. */
final class DecQuotaAction extends ScriptAction {

	DecQuotaAction(Token[] params, SurveyScript script) {
		// Unlike DecAction, the command name goes to the base constructor too.
		super("decquota", params);
	}

	@Override
	void execute(SurveyScript script) {
		addToQuota(-1, script);
	}
}
