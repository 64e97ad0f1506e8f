package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A datalist: the entries a numeric question offers while typing. In a question definition
 * (datalist = "{...}") source names the datalist file of the survey; that file holds the entries,
 * e.g. {"entries": [{"value": "1", "text": "Berlin"}, ...]}.
 */
public class Datalist
{
	private String source;
	private List<Map<String, String>> entries = new LinkedList<Map<String, String>>();
	/**
	 * Being transient, this is left out of the serialized form, so it has to be set after reading.
	 */
	private transient boolean matchFromLineStart;

	public final String getSource() {
		return source;
	}

	public final void setMatchFromLineStart(boolean p_matchFromLineStart) {
		this.matchFromLineStart = p_matchFromLineStart;
	}

	/**
	 * The entries whose field p_param ("text" when empty) contains the input, or starts with it when
	 * matching from the line start; the input is lower case.
	 */
	public final List<Map<String, String>> search(String p_param, String p_input) {
		String field = p_param == null || p_param.isEmpty() ? "text" : p_param;
		List<Map<String, String>> out = new LinkedList<Map<String, String>>();
		// entries may be null; the result is then empty.
		if (entries != null) {
			for (Map<String, String> entry : entries) {
				String text = entry.get(field);
				// Only the entry text is lowered, so input with capitals never matches: "ber"
				// finds "Berlin", but "Ber" does not.
				if (text != null && (matchFromLineStart ? text.toLowerCase().startsWith(p_input) : text.toLowerCase().contains(p_input))) {
					out.add(entry);
				}
			}
		}
		return out;
	}

	/** the entry with that value, or null */
	public final Map<String, String> getByValue(Integer p_value) {
		if (entries != null) {
			for (Map<String, String> entry : entries) {
				// Compared as text, so 1 matches "1" but not "01", and a null value looks for
				// "null".
				if (String.valueOf(p_value).equals(entry.get("value"))) {
					return entry;
				}
			}
		}
		return null;
	}
}
