package quabedex.base;

import quabedex.base.tokenizer.Token;

/** clearscreen([screen]): resets the questions of the screen, by default of the current one. */
final class ClearScreenAction extends ScriptAction {

	ClearScreenAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		// Without an argument the screen currently shown is cleared.
		String name = args.isEmpty() ? script.getCurrentScreen() : name(0);
		Screen2 screen = script.getScreen(name);
		if (screen != null) {
			for (Question question : screen.getQuestions()) {
				question.reset();
			}
		} else {
			// An unknown screen is logged and the action does nothing.
			script.logError("clearscreen: unknown screen " + name);
		}
	}
}
