package quabedex.base;

/**
 * One line of a finish result: its kind and the text shown for it.
 */
public class ResultEntry {

	/**
	 * All fields are final and are set only by the constructor.
	 */
	public final int type;
	public final String name;
	public final String text;

	public ResultEntry(int type, String name, String text) {
		this.type = type;
		this.name = name;
		this.text = text;
	}
}
