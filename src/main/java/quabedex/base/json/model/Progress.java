package quabedex.base.json.model;

/**
 * The state of a long-running task, polled by the progress page under its id.
 */
public class Progress
{
	/**
	 * The id the page polls under cannot change.
	 */
	private final String id;

	public Progress(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
}
