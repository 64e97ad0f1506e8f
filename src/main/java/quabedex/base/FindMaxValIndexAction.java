package quabedex.base;

import java.util.List;

import quabedex.base.enums.VARSTATE;
import quabedex.base.tokenizer.Token;

/** findmaxvalindex(target, array): target gets the index (from 1) of the first largest element, missing if none is given. */
class FindMaxValIndexAction extends ScriptAction {

	FindMaxValIndexAction(String keyword, Token[] params, SurveyScript script) {
		super(keyword, params);
	}

	@Override
	final void execute(SurveyScript script) {
		List<Value> values = elements(1, script);
		// Without elements for argument 1 the target is left unchanged.
		if (values == null) {
			return;
		}
		int index = 0;
		for (int n = 0; n < values.size(); n++) {
			// Missing elements are skipped, and the strict comparison keeps the first of equal
			// values: 3, 7, 7 gives 2.
			if (!values.get(n).isMissing() && (index == 0 || before(values.get(n).value, values.get(index - 1).value))) {
				index = n + 1;
			}
		}
		// Index 0 means no element was given, so the target becomes missing rather than 0.
		assign(0, index == 0 ? new Value(0, VARSTATE.missing) : new Value(index), script);
	}

	/**
	 * Whether value beats the best so far; the min subclass reverses this.
	 */
	boolean before(double value, double best) {
		return value > best;
	}
}
