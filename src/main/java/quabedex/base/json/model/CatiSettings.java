/*
 * Holds seven CATI settings of a survey. They are filled only through setters, and the class
 * offers no getters.
 */
package quabedex.base.json.model;

/**
 * The settings a CATI system keeps for a survey (part of config.json).
 */
public class CatiSettings
{
	/**
	 * Long and Boolean rather than long and boolean, so a setting that was never set stays null
	 * instead of reading as zero or false.
	 */
	private Long timeToUnassignment;
	private String unassignOverflow;
	private Boolean simulation;
	private String finishcode;
	private Long lockinTimeout;
	private String acceptedFinishcodes;
	private String userName;

	public void setTimeToUnassignment(Long timeToUnassignment)
	{
		this.timeToUnassignment = timeToUnassignment;
	}

	public void setUnassignOverflow(String unassignOverflow)
	{
		this.unassignOverflow = unassignOverflow;
	}

	public void setSimulation(Boolean simulation)
	{
		this.simulation = simulation;
	}

	public void setFinishcode(String finishcode)
	{
		this.finishcode = finishcode;
	}

	public void setLockinTimeout(Long lockinTimeout)
	{
		this.lockinTimeout = lockinTimeout;
	}

	public void setAcceptedFinishcodes(String acceptedFinishcodes)
	{
		this.acceptedFinishcodes = acceptedFinishcodes;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}
}
