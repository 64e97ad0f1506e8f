package quabedex.base.json.model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.CAPI_SYNC_MODE;
import quabedex.base.enums.ID_SOURCE;

/**
 * The settings of one survey, stored as config.json in the survey's data folder.
 */
public class SurveySettings
{
	private String surveyId;
	private String title;
	private boolean active;
	private long version;
	private boolean accessListEnabled;
	private boolean testMode;
	private boolean idUnknown;
	private String idUrlName;
	private ID_SOURCE idSource;
	private boolean useCookies;
	/**
	 * A new instance allows resuming and numbering; every other flag starts false and every other
	 * field starts null.
	 */
	private boolean resumeAllowed = true;
	private boolean numbered = true;
	private Map<String, String> languages;
	private CAPI_INTERVIEW_MODE interviewMode;
	private CAPI_SYNC_MODE syncMode;
	private String capiSyncApiKey;
	private String server;
	private String tags;
	private String defaultUser;
	private List<String> accessUsers;
	private Map<String, String> properties;
	private CatiSettings catiSettings;

	public void setSurveyId(String surveyId)
	{
		this.surveyId = surveyId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public Boolean isActive()
	{
		// Boxes the flag, so the result is never null.
		return Boolean.valueOf(active);
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setVersion(long version)
	{
		this.version = version;
	}

	public boolean isAccessListEnabled()
	{
		return accessListEnabled;
	}

	public void setAccessListEnabled(boolean accessListEnabled)
	{
		this.accessListEnabled = accessListEnabled;
	}

	public boolean isTestMode()
	{
		return testMode;
	}

	public void setTestMode(boolean testMode)
	{
		this.testMode = testMode;
	}

	/**
	 * Unknown respondent ids are accepted.
	 */
	public boolean isIdUnknown()
	{
		return idUnknown;
	}

	public void setIdUnknown(boolean idUnknown)
	{
		this.idUnknown = idUnknown;
	}

	/**
	 * The request parameter that carries the respondent id; "respid" unless set.
	 */
	public String getIdParameter()
	{
		// A null or whitespace-only name falls back to "respid". A name that is set comes back
		// untrimmed, so " id" stays " id".
		return idUrlName == null || idUrlName.trim().isEmpty() ? "respid" : idUrlName;
	}

	public void setIdUrlName(String idUrlName)
	{
		this.idUrlName = idUrlName;
	}

	public ID_SOURCE getIdSource()
	{
		return idSource;
	}

	public boolean useCookies()
	{
		return useCookies;
	}

	public void setUseCookies(boolean useCookies)
	{
		this.useCookies = useCookies;
	}

	public boolean isResumeAllowed()
	{
		return resumeAllowed;
	}

	public boolean isNumbered()
	{
		return numbered;
	}

	public void setLanguages(Map<String, String> languages)
	{
		this.languages = languages;
	}

	/**
	 * The survey's languages (code and name); never null.
	 */
	public Map<String, String> getLanguages()
	{
		// The created map is kept, so whatever callers put into the returned map stays in the
		// settings.
		if (languages == null)
			languages = new LinkedHashMap<String, String>();
		return languages;
	}

	public CAPI_INTERVIEW_MODE getInterviewMode()
	{
		return interviewMode;
	}

	public void setInterviewMode(CAPI_INTERVIEW_MODE interviewMode)
	{
		this.interviewMode = interviewMode;
	}

	/**
	 * Sets the interview mode from its name as the settings form sends it; an unknown name is
	 * ignored.
	 */
	public void setCapiMode(String mode)
	{
		for (CAPI_INTERVIEW_MODE m : CAPI_INTERVIEW_MODE.values())
		{
			// Matches the exact constant name, case included. A null or unknown name matches
			// nothing and leaves the mode as it was.
			if (m.name().equals(mode))
				interviewMode = m;
		}
	}

	public CAPI_SYNC_MODE getSyncMode()
	{
		return syncMode;
	}

	public void setSyncMode(CAPI_SYNC_MODE syncMode)
	{
		this.syncMode = syncMode;
	}

	/**
	 * Sets the sync mode from its name as the settings form sends it; an unknown name is ignored.
	 */
	public void setCapiSyncMode(String mode)
	{
		for (CAPI_SYNC_MODE m : CAPI_SYNC_MODE.values())
		{
			// Exact, case-sensitive match; if nothing matches, the old mode stays.
			if (m.name().equals(mode))
				syncMode = m;
		}
	}

	public String getCapiSyncApiKey()
	{
		return capiSyncApiKey;
	}

	public void setCapiSyncApiKey(String capiSyncApiKey)
	{
		this.capiSyncApiKey = capiSyncApiKey;
	}

	/**
	 * The server a survey package is uploaded to.
	 */
	public String getUploadServer()
	{
		return server;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public String getTags()
	{
		return tags;
	}

	public void setTags(String tags)
	{
		this.tags = tags;
	}

	public String getDefaultUser()
	{
		return defaultUser;
	}

	public void setDefaultUser(String defaultUser)
	{
		this.defaultUser = defaultUser;
	}

	/**
	 * The ids of the users that may work on the survey; never null.
	 */
	public List<String> getAccessUsers()
	{
		if (accessUsers == null)
			accessUsers = new LinkedList<String>();
		return accessUsers;
	}

	public void setAccess(String[] users)
	{
		// Replaces the whole list. A null array gives an empty list rather than keeping the old
		// users.
		accessUsers = new LinkedList<String>();
		if (users != null)
			accessUsers.addAll(Arrays.asList(users));
	}

	/**
	 * Settings of the page renderer; never null.
	 */
	public Map<String, String> getProperties()
	{
		// The created map is kept, so later puts persist.
		if (properties == null)
			properties = new LinkedHashMap<String, String>();
		return properties;
	}

	public CatiSettings getCatiSettings()
	{
		return catiSettings;
	}

	public void setCatiSettings(CatiSettings catiSettings)
	{
		this.catiSettings = catiSettings;
	}

	@Override
	public String toString()
	{
		// Shows only the id, the title and the active flag.
		return "SurveySettings[" + surveyId + ", title=" + title + ", active=" + active + "]";
	}

	public long getVersion()
	{
		return version;
	}
}
