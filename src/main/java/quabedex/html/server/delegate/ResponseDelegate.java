package quabedex.html.server.delegate;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServletResponse;

import quabedex.html.server.AdminActionHandler;

/**
 * Sends responses on a worker thread of the server; the request thread waits until its response is out.
 */
public class ResponseDelegate
{
	private final AdminActionHandler server;
	private final LinkedBlockingQueue<FutureTask<Void>> pending = new LinkedBlockingQueue<FutureTask<Void>>();
	private final Thread workerThread;

	public ResponseDelegate(AdminActionHandler p_server)
	{
		server = p_server;
		workerThread = new Thread(this::work, "ResponseDelegate");
		// A daemon thread, so a waiting worker does not keep the JVM alive.
		workerThread.setDaemon(true);
		workerThread.start();
	}

	public Thread getWorkerThread()
	{
		return workerThread;
	}

	/** sends what the response holds to the client */
	public void send(HttpServletResponse p_response)
	{
		// The flush runs on the worker thread. get() blocks the caller until it is done, so
		// responses go out one at a time, in queue order.
		FutureTask<Void> task = new FutureTask<Void>(() -> {
			p_response.flushBuffer();
			return null;
		});
		pending.add(task);
		try
		{
			task.get();
		}
		catch (InterruptedException e)
		{
			// The caller stops waiting, but the task stays queued and may still flush later. The
			// interrupt flag is set again for the caller.
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException e)
		{
			// The cause is the exception thrown by flushBuffer.
			server.getLogger().error("Couldn't send response: " + e.getCause().getMessage());
		}
	}

	private void work()
	{
		try
		{
			// FutureTask catches a task's own exception, so a failed flush does not end the loop;
			// only an interrupt does.
			while (true)
				pending.take().run();
		}
		catch (InterruptedException e)
		{
			// shutdown
		}
	}
}
