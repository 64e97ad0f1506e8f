package quabedex.base.exceptions;

/** An error whose message can be shown to the user. */
public class QException extends Exception {
	private static final long serialVersionUID = 1L;

	public QException(String p_message) {
		super(p_message);
	}
}
