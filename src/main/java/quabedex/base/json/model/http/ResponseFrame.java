package quabedex.base.json.model.http;

/**
 * JSON answer to the WebCATI and mail dispatcher clients:
 * {"success":false,"error":".."} or {"success":true,"data":..,"count":n}.
 */
public class ResponseFrame {

	private boolean success;
	private String error;
	private Object data;
	/**
	 * An Integer, so it stays null until setCount is called.
	 */
	private Integer count;

	/**
	 * a failed request
	 */
	public ResponseFrame(String p_error) {
		// new ResponseFrame(null) picks this constructor because String is the most specific type,
		// which gives a failed frame with no error text. A String meant as data has to be passed
		// typed as Object.
		success = false;
		error = p_error;
	}

	public ResponseFrame(Object p_data) {
		success = true;
		data = p_data;
	}

	public ResponseFrame(boolean p_success) {
		// Sets neither error nor data.
		success = p_success;
	}

	/**
	 * number of all matching entries when data holds one page of them
	 */
	public final void setCount(int p_count) {
		count = p_count;
	}
}
