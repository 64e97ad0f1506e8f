package quabedex.base.log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import quabedex.base.enums.LOGLEVEL;

/**
 * One line of a survey's survey.log: time, level, case id, module (screen) and message, separated
 * by tabs. The survey name is not stored in the line; parse() gets it from the caller.
 */
public class SurveyLogEntry
{
	/**
	 * Shared by parse() and toString(). If it changes, lines written in the old format no longer
	 * parse, and parse() returns null for them.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private Date time;
	private LOGLEVEL level;
	private String surveyName;
	private String caseId;
	private String module;
	private String message;

	public SurveyLogEntry()
	{
		time = new Date();
	}

	public void setLevel(LOGLEVEL level)
	{
		this.level = level;
	}

	public void setSurveyName(String surveyName)
	{
		this.surveyName = surveyName;
	}

	public void setCaseId(String caseId)
	{
		this.caseId = caseId;
	}

	public void setModule(String module)
	{
		this.module = module;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Reads a line written by toString(); returns null if it has not five tab-separated fields, a
	 * valid time and a valid level.
	 */
	public static SurveyLogEntry parse(String surveyName, String line)
	{
		if (line == null)
			return null;
		// With the limit of 5, any further tab stays in the message. Trailing empty fields are
		// kept, so a line with an empty message still has five fields.
		String[] fields = line.split("\t", 5);
		if (fields.length != 5)
			return null;
		SurveyLogEntry entry = new SurveyLogEntry();
		try
		{
			// A new SimpleDateFormat on each call, since one shared instance is not thread-safe.
			entry.time = new SimpleDateFormat(TIME_FORMAT).parse(fields[0]);
			entry.level = LOGLEVEL.valueOf(fields[1]);
		}
		catch (ParseException | IllegalArgumentException e)
		{
			return null;
		}
		entry.surveyName = surveyName;
		// toString() writes a null id or module as an empty field, so an empty field reads back as
		// null.
		entry.caseId = fields[2].isEmpty() ? null : fields[2];
		entry.module = fields[3].isEmpty() ? null : fields[3];
		entry.message = fields[4];
		return entry;
	}

	@Override
	public String toString()
	{
		// A null level is written as INFO, so parse() reads it back as INFO rather than null.
		return new SimpleDateFormat(TIME_FORMAT).format(time) + "\t" + (level != null ? level.name() : LOGLEVEL.INFO.name())
				+ "\t" + clean(caseId) + "\t" + clean(module) + "\t" + clean(message);
	}

	private static String clean(String text)
	{
		return text == null ? "" : text.replaceAll("[\t\r\n]", " ");
	}
}
