package quabedex.base;

import quabedex.base.tokenizer.Token;

/** getcountvalue(target, quotavar): target gets the current count of the quota. */
final class GetCountValueAction extends ScriptAction {

	GetCountValueAction(Token[] params, SurveyScript script) {
		super("getcountvalue", params);
	}

	@Override
	void execute(SurveyScript script) {
		QuotaVar quota = quotaVar(1, script);
		// Without a quota for argument 1 the target is left unchanged.
		if (quota != null) {
			assign(0, quota.getValue(), script);
		}
	}
}
