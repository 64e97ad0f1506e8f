/*
 * Sends one form-encoded POST to the target URL, through the proxy if one was set before execute,
 * and turns the trimmed response body into an SU_RETURN_CODE. The constructor only stores the
 * login data and survey name; nothing goes over the network until execute. A status other than
 * 200, or a body that names no constant, gives NACK, while connection and stream failures come out
 * as IOException.
 */
package quabedex.base.datatransfer.requests.survey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import quabedex.base.Ressources;

/**
 * Asks another survey server (its servlet URL) whether it takes a survey upload: the other end answers the
 * clientrequest "checkupload" (CompanyService.handle) with the name of an SU_RETURN_CODE.
 */
public final class SurveyUploadCheckRequest
{
	private final String target, user, company, password, survey;
	private Proxy proxy;

	public SurveyUploadCheckRequest(String target, String user, String company, String password, String survey)
	{
		this.target = target;
		this.user = user;
		this.company = company;
		this.password = password;
		this.survey = survey;
	}

	public void setProxy(Proxy proxy)
	{
		this.proxy = proxy;
	}

	public Ressources.SU_RETURN_CODE execute() throws IOException
	{
		// Each value goes through param, which turns null into empty text and URL-encodes the
		// rest: a company named A&B is sent as company=A%26B.
		String body = "action=clientrequest&request=checkupload" + param("company", company) + param("clientname", user)
				+ param("clientpass", password) + param("survey", survey);
		URL url = new URL(target);
		HttpURLConnection con = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = con.getOutputStream())
		{
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			return Ressources.SU_RETURN_CODE.NACK;
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream())
		{
			in.transferTo(answer);
		}
		try
		{
			// valueOf needs the exact constant name: a body of "ACK" followed by a line break
			// trims to ACK, but "ack" throws and falls through to NACK.
			return Ressources.SU_RETURN_CODE.valueOf(answer.toString(StandardCharsets.UTF_8).trim());
		}
		catch (IllegalArgumentException e)
		{
			return Ressources.SU_RETURN_CODE.NACK;
		}
	}

	private static String param(String name, String value)
	{
		return "&" + name + "=" + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
