package quabedex.base;

/**
 * A finish record of an interview for the survey log: level 1 = start (info), 2 = break (warning), 4 = completed.
 */
public class LogEntry
{
	private final String message;
	private final String caseId;
	private final int level;
	private final int code;
	private final String logMessage;

	/**
	 * Every field is set once here, and the entry never changes afterwards.
	 */
	public LogEntry(String message, String caseId, int level, int code, String logMessage)
	{
		this.message = message;
		this.caseId = caseId;
		this.level = level;
		this.code = code;
		this.logMessage = logMessage;
	}

	public String getMessage()
	{
		return message;
	}

	public String getCaseId()
	{
		return caseId;
	}

	public int getLevel()
	{
		return level;
	}

	public int getCode()
	{
		return code;
	}

	public String getLogMessage()
	{
		return logMessage;
	}
}
