package quabedex.base;

import de.jalvivan.webcati.CatiApiSessionManager;

/** dialerrecordon("file"): the CATI dialer records the call into the file. */
final class DialerRecordOnAction extends ScriptAction {
	private final String filename;

	DialerRecordOnAction(String rawArgs) {
		// The raw argument is unquoted once here; execute() passes the same name.
		this.filename = unquote(rawArgs);
	}

	@Override
	void execute(SurveyScript script) {
		CatiApiSessionManager.dialerRecordOn(script, filename);
	}
}
