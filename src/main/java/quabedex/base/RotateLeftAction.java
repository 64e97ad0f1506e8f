package quabedex.base;

import java.util.Collections;
import java.util.List;

import quabedex.base.tokenizer.Token;

/** rotateleft(array [, n]): moves the elements n places (default 1) to the left, the first ones to the end. */
final class RotateLeftAction extends ScriptAction {

	RotateLeftAction(String keyword, Token[] params, SurveyScript script) {
		super(keyword, params);
	}

	@Override
	void execute(SurveyScript script) {
		List<Value> values = elements(0, script);
		if (values != null) {
			// A negative distance rotates left, e.g. [a,b,c] by 1 gives [b,c,a]; distances wrap at
			// the list size.
			Collections.rotate(values, -(args.size() > 1 ? intValue(1, script) : 1));
			setElements(0, values, script);
		}
	}
}
