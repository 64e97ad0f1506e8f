package quabedex.html.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Runs the commands that an operator queues in the file commands.txt of the app folder, one per line:
 * <pre>
 * maintenance on    answer every request with the maintenance page
 * maintenance off   take requests again
 * status            print the number of running interviews
 * timeout           close the interviews that were idle too long now
 * </pre>
 * The file is polled every second; its commands run in order and the file is removed. An interrupt ends the
 * runner at shutdown.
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
		File queue = new File(server.getAppPath(), "commands.txt");
		try
		{
			// The interrupt flag ends the loop between polls. An interrupt during sleep ends it
			// through the catch below.
			while (!Thread.currentThread().isInterrupted())
			{
				if (queue.isFile())
				{
					List<String> commands;
					try
					{
						commands = Files.readAllLines(queue.toPath(), StandardCharsets.UTF_8);
					}
					catch (IOException e)
					{
						// The unreadable file is still deleted below, so its commands are dropped
						// rather than retried every second.
						commands = List.of();
						server.getLogger().error("Couldn't read " + queue.getPath());
					}
					// Deleted before the commands run, so a command that throws or takes long is
					// not repeated on the next poll.
					queue.delete();
					// Lines are trimmed, so blanks around a command do not matter, but case and
					// inner blanks must match exactly.
					for (String command : commands)
						execute(command.trim());
				}
				Thread.sleep(1000);
			}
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
				// An unknown command is printed and skipped; the rest of the file still runs.
				System.out.println("unknown command: " + command);
		}
	}
}
