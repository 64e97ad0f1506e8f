package quabedex.base;

import quabedex.base.tokenizer.Token;

/** setcurrentscreen(screen): records the screen as the current one. */
final class SetCurrentScreenAction extends ScriptAction {

	SetCurrentScreenAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		// Unlike setnext, this action does not look the screen up itself.
		script.setCurrentScreen(name(0));
	}
}
