package quabedex.html.server;

/**
 * Closes the interviews that were idle too long, checking every given number of seconds.
 */
public class TimeoutChecker extends Thread
{
	private final AdminActionHandler server;
	private final int interval;

	public TimeoutChecker(AdminActionHandler p_server, int p_interval)
	{
		super("TimeoutChecker");
		server = p_server;
		// The interval is at least one second, so zero or a negative value cannot make the loop
		// spin.
		interval = Math.max(1, p_interval);
		setDaemon(true);
	}

	@Override
	public void run()
	{
		try
		{
			while (!isInterrupted())
			{
				// This sleeps first, so the first check comes one interval after start. An
				// interrupt during the sleep ends the thread.
				Thread.sleep(interval * 1000L);
				server.stopTimedOutCases();
			}
		}
		catch (InterruptedException e)
		{
			// shutdown
		}
	}
}
