package quabedex.base;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * runapp("program", arg, ...): starts the program with the given arguments and waits for it; its
 * output is discarded and an exit code other than 0 is logged.
 */
final class RunAppAction extends ScriptAction {

	RunAppAction(Token[] params) {
		super(params);
	}

	@Override
	void execute(SurveyScript script) {
		List<String> command = new ArrayList<String>();
		for (int i = 0; i < args.size(); i++) {
			// Argument 0 is the program; every argument is passed as one item, with no shell.
			command.add(text(i, script));
		}
		try {
			// Output is discarded, so a program that writes a lot cannot block waitFor on a full
			// pipe.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				script.logError("runapp " + command + " ended with exit code " + exitCode);
			}
		} catch (IOException e) {
			script.logError("runapp " + command + ": " + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag; nothing is logged.
			Thread.currentThread().interrupt();
		}
	}
}
