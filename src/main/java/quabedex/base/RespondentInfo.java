package quabedex.base;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * What a request tells about the respondent: its parameters, IP address and user agent. reset()
 * drops address and agent once the script has taken them.
 */
public class RespondentInfo
{
	private final Map<String, String[]> parameters;
	private String ip;
	private String userAgent;

	public RespondentInfo(HttpServletRequest request)
	{
		// Copied into a LinkedHashMap that keeps the parameter order and remains after the
		// request; the value arrays are shared, not copied. A null request gives an empty map and
		// null ip and agent.
		parameters = request != null ? new LinkedHashMap<String, String[]>(request.getParameterMap())
				: Collections.<String, String[]>emptyMap();
		ip = request != null ? request.getRemoteAddr() : null;
		userAgent = request != null ? request.getHeader("User-Agent") : null;
	}

	Map<String, String[]> getParameters()
	{
		return parameters;
	}

	public String getIp()
	{
		return ip;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void reset()
	{
		// The parameters are kept.
		ip = null;
		userAgent = null;
	}
}
