package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/** removeduplicates(array): keeps the first of equal elements; the rest move up, the end becomes missing. */
final class RemoveDuplicatesAction extends ScriptAction {

	RemoveDuplicatesAction(String keyword, Token[] params, SurveyScript script) {
		super(keyword, params);
	}

	@Override
	void execute(SurveyScript script) {
		List<Value> values = elements(0, script);
		if (values == null) {
			return;
		}
		List<Value> kept = new ArrayList<Value>();
		for (Value v : values) {
			// Pairwise same() keeps the first of each group in its original position; the cost
			// grows with the square of the length.
			if (kept.stream().noneMatch(k -> same(k, v))) {
				kept.add(v);
			}
		}
		setElements(0, kept, script);
	}
}
