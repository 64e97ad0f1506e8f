package quabedex.base.exceptions;

/** A file whose lines do not have the expected form. */
public class FileFormatException extends QException {
	private static final long serialVersionUID = 1L;

	public FileFormatException() {
		// The message is fixed and does not name the offending line.
		super("invalid file format");
	}
}
