package quabedex.html.server;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs the commands typed on the server's console, one per line:
 * <pre>
 * maintenance on    answer every request with the maintenance page
 * maintenance off   take requests again
 * status            print the number of running interviews
 * timeout           close the interviews that were idle too long now
 * </pre>
 * The console is polled, so an interrupt ends the runner at shutdown; without a console (no terminal) the
 * runner ends at once.
 */
public class CommandRunner implements Runnable
{
	private final AdminActionHandler server;

	public CommandRunner(AdminActionHandler p_server)
	{
		server = p_server;
	}

	@Override
	public void run()
	{
		if (System.console() == null)
			return;
		InputStream in = System.in;
		StringBuilder line = new StringBuilder();
		try
		{
			while (!Thread.currentThread().isInterrupted())
			{
				if (in.available() <= 0)
				{
					Thread.sleep(500);
					continue;
				}
				int c = in.read();
				if (c < 0)
					return;
				if (c == '\n')
				{
					execute(line.toString().trim());
					line.setLength(0);
				}
				else if (c != '\r')
					line.append((char) c);
			}
		}
		catch (IOException e)
		{
			// no console
		}
		catch (InterruptedException e)
		{
			// shutdown
		}
	}

	private void execute(String command)
	{
		if (command.isEmpty())
			return;
		switch (command)
		{
			case "maintenance on":
				server.getMaintenanceState().set(false);
				System.out.println("maintenance mode on");
				break;
			case "maintenance off":
				server.getMaintenanceState().set(true);
				System.out.println("maintenance mode off");
				break;
			case "status":
				ActiveCaseRegistry cases = server.getViewRegistry();
				System.out.println("interviews_total=" + cases.getTotalInterviews() + " interviews_current=" + cases.getCurrentInterviews());
				break;
			case "timeout":
				server.stopTimedOutCases();
				break;
			default:
				System.out.println("unknown command: " + command);
		}
	}
}
