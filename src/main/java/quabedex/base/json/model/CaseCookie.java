package quabedex.base.json.model;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Objects;

import javax.servlet.http.Cookie;

/**
 * The browser cookie GESSQ_CASE_COOKIE that ties a browser to its interview: survey, respondent
 * id, case number and the time it was made.
 */
public class CaseCookie
{
	private static final String NAME = "GESSQ_CASE_COOKIE";

	private final String survey;
	private final String respondentId;
	private final long lfd;
	public long timestamp;

	public CaseCookie(String survey, String respondentId, long lfd)
	{
		this.survey = survey;
		this.respondentId = respondentId;
		this.lfd = lfd;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * The cookie, kept for a year; its value is "survey:respid:lfd:timestamp" with URL-encoded
	 * parts.
	 */
	public Cookie toCookie()
	{
		// Each part is URL-encoded, so a ':' inside the survey or respondent id cannot add a
		// field. A null id is written as "" and reads back as "", not null.
		Cookie cookie = new Cookie(NAME, encode(survey) + ":" + encode(respondentId) + ":" + lfd + ":" + timestamp);
		// 365 * 24 * 3600 = 31,536,000 seconds.
		cookie.setMaxAge(365 * 24 * 3600);
		cookie.setPath("/");
		return cookie;
	}

	/**
	 * Reads a cookie made by toCookie(); null if the value is not in that form.
	 */
	public static CaseCookie fromCookie(Cookie cookie)
	{
		if (cookie == null || cookie.getValue() == null)
			return null;
		// Limit -1 keeps trailing empty fields, so "s:r:1:" still gives 4 parts and is then
		// rejected on its empty timestamp.
		String[] parts = cookie.getValue().split(":", -1);
		if (parts.length != 4)
			return null;
		try
		{
			CaseCookie cc = new CaseCookie(decode(parts[0]), decode(parts[1]), Long.parseLong(parts[2]));
			// The stored timestamp replaces the one the constructor took from the clock.
			cc.timestamp = Long.parseLong(parts[3]);
			return cc;
		}
		catch (NumberFormatException | UnsupportedEncodingException e)
		{
			return null;
		}
	}

	private static String encode(String text)
	{
		try
		{
			return text == null ? "" : URLEncoder.encode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}

	private static String decode(String text) throws UnsupportedEncodingException
	{
		return URLDecoder.decode(text, "UTF-8");
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof CaseCookie))
			return false;
		CaseCookie other = (CaseCookie) o;
		return Objects.equals(survey, other.survey) && Objects.equals(respondentId, other.respondentId) && lfd == other.lfd
				&& timestamp == other.timestamp;
	}

	@Override
	public int hashCode()
	{
		// The timestamp is left out of the hash; cookies that are equal still hash alike because
		// equals compares it as well.
		return Objects.hash(survey, respondentId, Long.valueOf(lfd));
	}
}
