package quabedex.base.exceptions;

/** A file that is not UTF-8 encoded. */
public class UTF8BOMException extends QException {
	private static final long serialVersionUID = 1L;

	public UTF8BOMException() {
		// The message is fixed and does not name the file.
		super("file is not UTF-8 encoded");
	}
}
