package quabedex.base.json.reporting;

import java.util.LinkedHashMap;
import java.util.Map;

/** The answers of a case for the reporting JSON: question name -> value or list of values. */
public class JDataObject
{
	/**
	 * Keeps questions in insertion order. getData returns this same map, so callers fill it
	 * directly.
	 */
	private final Map<String, Object> data = new LinkedHashMap<String, Object>();

	public final Map<String, Object> getData() {
		return data;
	}
}
