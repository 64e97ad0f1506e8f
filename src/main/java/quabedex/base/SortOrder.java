package quabedex.base;

import java.util.List;

/**
 * An order of label codes, e.g. the order in which a question shows its labels.
 */
public class SortOrder {
	private final List<Integer> codes;

	public SortOrder(List<Integer> codes) {
		// Stores the caller's list itself; later changes to it show here.
		this.codes = codes;
	}

	public List<Integer> getCodes() {
		return codes;
	}
}
