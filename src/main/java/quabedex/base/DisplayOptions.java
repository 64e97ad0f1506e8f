package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * How Screen2.render() shows a screen: with or without buttons and header, and the messages above
 * it.
 */
public class DisplayOptions
{
	public boolean showButtons = true;
	public boolean showHeader = true;
	/**
	 * Each instance owns its list, so added messages aren't shared.
	 */
	public List<DisplayItem> messages = new LinkedList<DisplayItem>();
}
