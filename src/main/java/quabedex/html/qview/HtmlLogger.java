package quabedex.html.qview;

import java.text.SimpleDateFormat;
import java.util.Date;

import quabedex.base.ConsoleOutput;
import quabedex.base.Logger;

/**
 * The logger of the web server: every message goes to the console. Live interviews are not script
 * checks, so the check messages of the scripts are skipped.
 */
public final class HtmlLogger extends Logger {

	private final ConsoleOutput console;

	public HtmlLogger(ConsoleOutput console) {
		this.console = console;
	}

	@Override
	public boolean isCheckEnabled() {
		// Returning false makes the scripts skip their check messages during live interviews.
		return false;
	}

	@Override
	protected void write(String level, String message) {
		// A new SimpleDateFormat for each message, since one shared instance is not thread-safe.
		console.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + message);
	}
}
