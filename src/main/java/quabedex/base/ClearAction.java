package quabedex.base;

import quabedex.base.enums.VARSTATE;
import quabedex.base.tokenizer.Token;

/** clear(name, ...): the answers of the named questions are reset, named variables become missing. */
final class ClearAction extends ScriptAction {

	ClearAction(String keyword, Token[] params, SurveyScript script) {
		super(keyword, params);
	}

	@Override
	void execute(SurveyScript script) {
		for (int i = 0; i < args.size(); i++) {
			// A question name resets the question; any other name is taken as a variable and
			// becomes missing.
			Question question = script.getQuestion(name(i));
			if (question != null) {
				question.reset();
			} else {
				assign(i, new Value(0, VARSTATE.missing), script);
			}
		}
	}
}
