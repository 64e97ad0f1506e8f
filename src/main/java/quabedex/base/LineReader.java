package quabedex.base;

/**
 * A source of script lines; readLine() returns null at the end.
 */
public interface LineReader
{
	/**
	 * Each call gives the next line; null means nothing more follows.
	 */
	String readLine();
}
