package quabedex.base;

import java.util.Collections;
import java.util.List;

import quabedex.base.tokenizer.Token;

/** shuffle(array): puts the elements of the array in random order. */
final class ShuffleAction extends ScriptAction {

	ShuffleAction(String keyword, Token[] params, SurveyScript script) {
		super(keyword, params);
	}

	@Override
	void execute(SurveyScript script) {
		List<Value> values = elements(0, script);
		// On null nothing happens; otherwise the shuffled list is written back with setElements.
		if (values != null) {
			Collections.shuffle(values);
			setElements(0, values, script);
		}
	}
}
