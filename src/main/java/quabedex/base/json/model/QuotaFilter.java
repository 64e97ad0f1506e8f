package quabedex.base.json.model;

/**
 * One entry of the legacy quotafilter.json: a quota shown to a login.
 */
public class QuotaFilter
{
	private String loginName;
	private String quota;

	public String getLoginName()
	{
		return loginName;
	}

	public String getQuota()
	{
		return quota;
	}
}
