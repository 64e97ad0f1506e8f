package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * "arraysortorder name = array": the order given by the current elements of an array; missing
 * elements are left out.
 */
public final class ArraySortOrder extends SortOrder implements NamedObject {
	private final String name;
	private final ArrayVariable array;

	public ArraySortOrder(String name, ArrayVariable array) {
		super(null);
		this.name = name;
		this.array = array;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public List<Integer> getCodes() {
		List<Integer> codes = new LinkedList<Integer>();
		// Read on every call, so later changes to the array apply; values are cut to int, e.g. 2.7
		// gives 2.
		for (int i = 1; i <= array.size(); i++) {
			Value v = array.getValue(i);
			if (!v.isMissing()) {
				codes.add((int) v.value);
			}
		}
		return codes;
	}
}
