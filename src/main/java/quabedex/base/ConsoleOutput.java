package quabedex.base;

import java.io.PrintStream;

/**
 * The console the server's log lines go to.
 */
public class ConsoleOutput
{
	private final PrintStream out;

	public ConsoleOutput(PrintStream p_out)
	{
		out = p_out;
	}

	public void println(String p_line)
	{
		// Locks the shared stream so concurrent log lines are written whole, one after another.
		synchronized (out)
		{
			out.println(p_line);
		}
	}
}
