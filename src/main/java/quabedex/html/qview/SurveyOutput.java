package quabedex.html.qview;

import quabedex.base.Logger;
import quabedex.base.Ressources;

/**
 * The logger of a script check: each message becomes one line of the report, errors headed by the
 * TXT_ERROR text and warnings by TXT_WARNING, so that the check page can count and link them.
 * Debug and trace messages are left out of the report.
 */
public final class SurveyOutput extends Logger {

	private final BufferedLineSink report;

	public SurveyOutput(BufferedLineSink report) {
		this.report = report;
	}

	@Override
	protected void write(String level, String message) {
		// FATAL, CRITICAL and ERROR all count as errors on the check page.
		if (level.equals(FATAL) || level.equals(CRITICAL) || level.equals(ERROR)) {
			report.addLine(Ressources.texts.get("TXT_ERROR") + ": " + message);
		} else if (level.equals(WARNING)) {
			report.addLine(Ressources.texts.get("TXT_WARNING") + ": " + message);
		} else if (!level.equals(DEBUG) && !level.equals(TRACE)) {
			// INFO and any other level go into the report without a heading.
			report.addLine(message);
		}
	}
}
