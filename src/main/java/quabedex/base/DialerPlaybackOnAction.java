/*
 * Asks the CATI session manager to play a file on the dialer. The file name is unquoted once, when
 * the action is built.
 */
package quabedex.base;

import de.jalvivan.webcati.CatiApiSessionManager;

/** dialerplaybackon("file"): the CATI dialer plays the file. */
final class DialerPlaybackOnAction extends ScriptAction {
	private final String filename;

	DialerPlaybackOnAction(String rawArgs) {
		this.filename = unquote(rawArgs);
	}

	@Override
	void execute(SurveyScript script) {
		CatiApiSessionManager.dialerPlaybackOn(script, filename);
	}
}
