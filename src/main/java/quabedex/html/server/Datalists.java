package quabedex.html.server;

/**
 * The datalists of the surveys (look-up lists of survey pages); RessourceAccess.getDatalist reads a list when
 * a page asks for it. The worker thread belongs to the server's background threads and ends at shutdown.
 */
public class Datalists
{
	private final AdminActionHandler server;
	private final Thread workerThread;

	public Datalists(AdminActionHandler p_server)
	{
		server = p_server;
		workerThread = new Thread(this::idle, "Datalists");
		workerThread.setDaemon(true);
		workerThread.start();
	}

	public Thread getWorkerThread()
	{
		return workerThread;
	}

	/**
	 * The thread only waits on this object, and an interrupt ends it; that is how shutdown stops
	 * it. As a daemon it never keeps the JVM alive.
	 */
	private void idle()
	{
		synchronized (this)
		{
			try
			{
				while (true)
					wait();
			}
			catch (InterruptedException e)
			{
				server.getLogger().debug("Datalists worker stopped");
			}
		}
	}
}
