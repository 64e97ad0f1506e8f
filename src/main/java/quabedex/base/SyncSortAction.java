package quabedex.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * syncsort(array, other, ...): sorts the array by value, missing elements last, and puts the
 * elements of the other arrays in the same new order.
 */
final class SyncSortAction extends ScriptAction {

	SyncSortAction(Token[] params, SurveyScript script) {
		super("syncsort", params);
	}

	@Override
	void execute(SurveyScript script) {
		List<Value> keys = elements(0, script);
		if (keys == null) {
			return;
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int n = 0; n < keys.size(); n++) {
			order.add(n);
		}
		// Indices are sorted, not values: present keys come before missing ones, ascending by
		// value; List.sort is stable, so ties keep their order.
		order.sort(Comparator.comparing((Integer n) -> keys.get(n).isMissing()).thenComparingDouble(n -> keys.get(n).value));
		// Starts at 0, so the key array itself is reordered too.
		for (int i = 0; i < args.size(); i++) {
			List<Value> values = elements(i, script);
			if (values != null) {
				List<Value> sorted = new ArrayList<Value>();
				for (int n : order) {
					// A shorter array keeps only the positions it has; e.g. 4 keys and an array of
					// 2 give 2 elements.
					if (n < values.size()) {
						sorted.add(values.get(n));
					}
				}
				setElements(i, sorted, script);
			}
		}
	}
}
