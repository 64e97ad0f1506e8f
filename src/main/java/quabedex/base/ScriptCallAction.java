package quabedex.base;

import quabedex.base.tokenizer.Token;

/** script(name): runs the action block defined as "actionblock name = {...}". */
final class ScriptCallAction extends ScriptAction {

	ScriptCallAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		// The block is looked up at every run, so it may be defined after this call.
		ActionBlock block = script.getActionBlock(name(0));
		if (block == null) {
			script.logError("unknown actionblock: " + name(0));
			return;
		}
		block.execute();
	}
}
