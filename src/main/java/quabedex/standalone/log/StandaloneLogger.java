package quabedex.standalone.log;

import java.text.SimpleDateFormat;
import java.util.Date;

import quabedex.base.ConsoleOutput;
import quabedex.base.Logger;

/**
 * The logger of a standalone start: every message goes to the console as one line.
 */
public class StandaloneLogger extends Logger
{
	private final ConsoleOutput console;

	public StandaloneLogger(ConsoleOutput p_console)
	{
		console = p_console;
	}

	@Override
	protected void write(String level, String message)
	{
		// A new format per call, as SimpleDateFormat must not be shared between threads. Each line
		// reads "time level message" in the JVM's default time zone.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		console.println(time + " " + level + " " + message);
	}
}
