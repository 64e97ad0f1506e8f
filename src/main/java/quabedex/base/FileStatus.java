package quabedex.base;

/**
 * The encoding of a survey text file and where it comes from: 0 = default, 1 = listed in
 * encoding.lst, 2 = detected from the content.
 */
public class FileStatus
{
	public String encoding;
	/**
	 * Which of the three sources above set encoding: 0, 1 or 2.
	 */
	public int source;
}
