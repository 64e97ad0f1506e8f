package quabedex.base;

/**
 * A message shown on a screen: its text, its type (e.g. 2 = error) and the screen it belongs to.
 */
public class DisplayItem
{
	public final String text;
	/**
	 * All fields are final; a changed message needs a new item.
	 */
	public final int type;
	public final String screen;

	public DisplayItem(String text, int type, String screen)
	{
		this.text = text;
		this.type = type;
		this.screen = screen;
	}
}
