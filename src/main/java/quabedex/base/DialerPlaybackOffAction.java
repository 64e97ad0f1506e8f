package quabedex.base;

import de.jalvivan.webcati.CatiApiSessionManager;

/** dialerplaybackoff(): the CATI dialer stops the playback. */
final class DialerPlaybackOffAction extends ScriptAction {

	@Override
	void execute(SurveyScript script) {
		// All dialer work is done by the session manager; no state is kept.
		CatiApiSessionManager.dialerPlaybackOff(script);
	}
}
