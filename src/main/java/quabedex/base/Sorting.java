package quabedex.base;

/**
 * One sort key of a list request: the field and the order ("asc" or "desc").
 */
public class Sorting {

	private String field;
	private String order;

	public final String getField() {
		return field;
	}

	/**
	 * Returned as stored; values other than "asc" or "desc" are not checked here.
	 */
	public final String getOrder() {
		return order;
	}
}
