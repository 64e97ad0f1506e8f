/*
 * Carries one feedback report. Setters fill every field after construction except time, which is
 * fixed when the object is made and also yields the screenshot file name. Survey, screen, case id
 * and message have both getters and setters, while resolution and client address can only be set.
 */
package quabedex.base.json.model;

/**
 * A tester's feedback on a survey screen, stored with its screenshot.
 */
public class Feedback
{
	private String survey;
	private String caseId;
	private String screen;
	private String resolution;
	private String message;
	private String clientAddress;
	/**
	 * Milliseconds taken once at creation; no setter changes it, so the screenshot name stays the
	 * same for the object's whole life.
	 */
	private long time = System.currentTimeMillis();

	public String getSurvey()
	{
		return survey;
	}

	public void setSurvey(String survey)
	{
		this.survey = survey;
	}

	public void setCaseId(String caseId)
	{
		this.caseId = caseId;
	}

	public String getScreen()
	{
		return screen;
	}

	public void setScreen(String screen)
	{
		this.screen = screen;
	}

	public void setResolution(String resolution)
	{
		this.resolution = resolution;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setClientAddress(String clientAddress)
	{
		this.clientAddress = clientAddress;
	}

	public long getTime()
	{
		return time;
	}

	/**
	 * The file name of the screenshot stored with the feedback.
	 */
	public String getScreenshotName()
	{
		// Built from time alone, without survey or case, e.g. time 12345 gives "12345.png".
		return time + ".png";
	}

	public String getCaseId()
	{
		return caseId;
	}

	public String getMessage()
	{
		return message;
	}
}
