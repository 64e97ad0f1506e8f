package quabedex.base.json.model;

/**
 * The JSON answer to a feedback request.
 */
public class FeedbackResponse
{
	/**
	 * Stays false until it is set.
	 */
	private boolean success;
	private String message;

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
