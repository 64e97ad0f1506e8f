package quabedex.base;

/**
 * The session cookie of a running interview, kept by the resource access per survey and
 * respondent: case id, respondent key, days it lasts, times it was renewed and its path.
 */
public class SessionCookie
{
	/**
	 * All fields are final; a changed cookie needs a new instance.
	 */
	private final String caseId;
	private final String respondentKey;
	private final int days;
	private final int renewals;
	private final String path;

	public SessionCookie(String caseId, String respondentKey, int days, int renewals, String path)
	{
		this.caseId = caseId;
		this.respondentKey = respondentKey;
		this.days = days;
		this.renewals = renewals;
		this.path = path;
	}

	public String getCaseId()
	{
		return caseId;
	}

	public String getRespondentKey()
	{
		return respondentKey;
	}
}
