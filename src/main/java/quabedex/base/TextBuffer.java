package quabedex.base;

/**
 * The collected data text of an interview.
 */
public class TextBuffer
{
	private final StringBuilder text;

	public TextBuffer()
	{
		text = new StringBuilder();
	}

	public TextBuffer(String text)
	{
		// null is taken as empty, so toString never gives null.
		this.text = new StringBuilder(text != null ? text : "");
	}

	@Override
	public String toString()
	{
		return text.toString();
	}
}
