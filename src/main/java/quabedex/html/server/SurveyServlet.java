package quabedex.html.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet of the survey server: it starts the AdminActionHandler and hands every request on to it.
 */
public class SurveyServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/** the init-param naming the app folder; a system property of the same name overrides it */
	public static final String APP_PATH = "appPath";

	private AdminActionHandler handler;

	@Override
	public void init() throws ServletException
	{
		// The init-param is only the default of getProperty, so a system property of the same name
		// wins.
		String appPath = System.getProperty(APP_PATH, getInitParameter(APP_PATH));
		if (appPath == null)
			throw new ServletException("no app folder given (init-param or system property " + APP_PATH + ")");
		handler = new AdminActionHandler(appPath);
	}

	/** handles the request, then writes its line to the request log: client, time, method, URL with its query, status */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// This dispatches to doGet or doPost first, so the status logged below is the one the
		// handler set. An exception from the handler skips the log line.
		super.service(request, response);
		String query = request.getQueryString();
		// A new SimpleDateFormat per request, as one instance must not be shared between threads.
		// Locale.US keeps the month abbreviations English whatever the default locale is.
		handler.getResources().logRequest(getClientAddress(request) + " - - [" + new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US).format(new Date())
				+ "] \"" + request.getMethod() + " " + request.getRequestURI() + (query == null ? "" : "?" + query) + "\" " + response.getStatus());
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (!accept(request, response))
			return;
		handler.handleRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (!accept(request, response))
			return;
		// a file transfer (survey package, restore file, tablet data) goes to the upload receiver
		if (AdminActionHandler.isMultipart(request) && handler.handleUpload(request, response))
			return;
		handler.handleRequest(request, response);
	}

	@Override
	public void destroy()
	{
		// The handler is null when init threw, so there is nothing to shut down.
		if (handler != null)
			handler.shutdown();
	}

	private boolean accept(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// While the handler is not accepting, every GET and POST gets 503 and is never handed on.
		if (!handler.isAcceptingRequests())
		{
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return false;
		}
		// This must come before any parameter is read, or the request body is decoded with the
		// container's default.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/html;charset=UTF-8");
		return true;
	}

	/**
	 * The address of the client: the first entry of X-Forwarded-For when a proxy forwarded the
	 * request, else the remote address.
	 */
	public static String getClientAddress(HttpServletRequest request)
	{
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null && forwarded.trim().length() > 0)
			return forwarded.split(",")[0].trim();
		return request.getRemoteAddr();
	}
}
