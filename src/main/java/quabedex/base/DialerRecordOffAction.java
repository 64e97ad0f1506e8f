package quabedex.base;

import de.jalvivan.webcati.CatiApiSessionManager;

/** dialerrecordoff(): the CATI dialer stops recording. */
final class DialerRecordOffAction extends ScriptAction {

	@Override
	void execute(SurveyScript script) {
		// The session manager does the work for this script; nothing is kept here.
		CatiApiSessionManager.dialerRecordOff(script);
	}
}
