package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/** loadarray(array, x, y, ...): the elements get the values in order; the others become missing. */
final class LoadArrayAction extends ScriptAction {

	LoadArrayAction(String keyword, Token[] params, SurveyScript script) {
		super(keyword, params);
	}

	@Override
	void execute(SurveyScript script) {
		// Called only to check that argument 0 is an array; otherwise nothing changes.
		if (elements(0, script) == null) {
			return;
		}
		List<Value> values = new ArrayList<Value>();
		// Values start at argument 1: loadarray(a, 5, 7) sets elements 1 and 2.
		for (int i = 1; i < args.size(); i++) {
			values.add(value(i, script));
		}
		setElements(0, values, script);
	}
}
