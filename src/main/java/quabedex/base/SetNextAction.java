package quabedex.base;

import quabedex.base.json.model.NextScreenJump;
import quabedex.base.tokenizer.Token;

/**
 * setnext(screen): the current screen continues with the given screen. The jump is kept with the
 * case, so a restored case takes it again.
 */
final class SetNextAction extends ScriptAction {

	SetNextAction(Token[] params, SurveyScript script) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		String current = script.getCurrentScreen();
		Screen2 screen = script.getScreen(current);
		// Both the current and the target screen must exist, otherwise nothing changes; the log
		// names the missing one, the current screen first.
		if (screen == null || script.getScreen(name(0)) == null) {
			script.logError("setnext: unknown screen " + (screen == null ? current : name(0)));
			return;
		}
		screen.setNextScreen(name(0));
		// Earlier jumps from this screen are dropped first, so a restored case follows only the
		// latest setnext.
		script.removeNextScreenJumps(current);
		script.addNextScreenJump(new NextScreenJump(current, name(0)));
	}
}
