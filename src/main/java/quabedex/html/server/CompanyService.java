/*
 * Answers another server's upload check and sends a survey package to another server. handle
 * applies its checks in a fixed order and writes the name of the first code that applies as plain
 * text. upload writes a multipart/form-data body by hand, one addPart call per field with the zip
 * file last, then maps the HTTP status and the answer text to a return code. Both methods reach
 * resources and the proxy only through the shared server handle.
 */
package quabedex.html.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.model.SurveySettings;

/**
 * Requests between survey servers: answers the clientrequest of another server (action=clientrequest,
 * logged in by company/clientname/clientpass) and sends a survey package to another server, whose
 * upload receiver (AdminActionHandler.handleUpload) restores it.
 */
public final class CompanyService
{
	private final AdminActionHandler server;

	public CompanyService(AdminActionHandler server)
	{
		this.server = server;
	}

	/** request=checkupload: may the caller upload the survey here; the answer is an SU_RETURN_CODE name */
	public void handle(HttpServletRequest request, HttpServletResponse response, LoginID lid) throws IOException
	{
		Ressources.SU_RETURN_CODE code;
		String survey = request.getParameter("survey");
		RessourceAccess access = server.getResources();
		// The request kind and the survey are checked before the rights, so a malformed request
		// gets NACK even from a caller without editsurvey.
		if (!"checkupload".equals(request.getParameter("request")) || survey == null || survey.isEmpty())
			code = Ressources.SU_RETURN_CODE.NACK;
		else if (lid == null || !lid.hasRight(USERRIGHT.editsurvey))
			code = Ressources.SU_RETURN_CODE.NO_ACCESS;
		else if (!access.hasSurvey(survey))
			code = Ressources.SU_RETURN_CODE.ACK;
		else
		{
			SurveySettings settings = access.getSurveySettings(survey);
			// For an existing survey, settings whose isActive is true give SURVEY_ACTIVE; missing
			// settings or a false or null flag give SURVEY_EXISTS.
			code = settings != null && Boolean.TRUE.equals(settings.isActive()) ? Ressources.SU_RETURN_CODE.SURVEY_ACTIVE
					: Ressources.SU_RETURN_CODE.SURVEY_EXISTS;
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(code.name());
	}

	/** posts the survey package to the servlet at target as a restore file (with a backup there if asked) */
	public Ressources.SU_RETURN_CODE upload(String target, LoginID id, String survey, File zip, boolean backup)
	{
		// The boundary is "----qupload" followed by the current millisecond count, and it marks
		// the start of every part and the end of the body.
		String boundary = "----qupload" + System.currentTimeMillis();
		try
		{
			URL url = new URL(target);
			Proxy proxy = server.getProxy();
			HttpURLConnection con = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream out = con.getOutputStream())
			{
				addPart(out, boundary, FileTransferType.getParameterName(), null, FileTransferType.RESTORE_FILE.getCode().getBytes(StandardCharsets.UTF_8));
				addPart(out, boundary, "surveyname", null, survey.getBytes(StandardCharsets.UTF_8));
				addPart(out, boundary, "filename", null, zip.getName().getBytes(StandardCharsets.UTF_8));
				if (backup)
					addPart(out, boundary, "backup", null, "backup".getBytes(StandardCharsets.UTF_8));
				// The whole zip is read into memory here; a failed read is an IOException and ends
				// as NACK.
				addPart(out, boundary, "file", zip.getName(), Files.readAllBytes(zip.toPath()));
				out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			// The body is sent and its stream closed before the status is asked for; any status
			// but 200 gives TARGET_ERROR.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return Ressources.SU_RETURN_CODE.TARGET_ERROR;
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream())
			{
				in.transferTo(answer);
			}
			// Only the trimmed answer text "valid" counts as success; any other text means the
			// target did not take the package.
			return answer.toString(StandardCharsets.UTF_8).trim().equals("valid") ? Ressources.SU_RETURN_CODE.ACK
					: Ressources.SU_RETURN_CODE.TRANSFER_ERROR;
		}
		catch (MalformedURLException e)
		{
			// MalformedURLException is a subclass of IOException, so it is caught here first and
			// reported as a target error rather than as NACK.
			return Ressources.SU_RETURN_CODE.TARGET_ERROR;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return Ressources.SU_RETURN_CODE.NACK;
		}
	}

	private static void addPart(OutputStream out, String boundary, String name, String fileName, byte[] content) throws IOException
	{
		// A part with a file name also gets a filename attribute and an octet-stream content type;
		// the blank line ends the header, and the CRLF written after the content separates it from
		// the next delimiter.
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream") + "\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}
}
