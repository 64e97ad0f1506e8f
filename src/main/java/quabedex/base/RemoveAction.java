package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

/** remove(array, x): removes the elements equal to the value of x; the rest move up, the end becomes missing. */
final class RemoveAction extends ScriptAction {

	RemoveAction(String keyword, Token[] params, SurveyScript script) {
		super(keyword, params);
	}

	@Override
	void execute(SurveyScript script) {
		List<Value> values = elements(0, script);
		if (values != null) {
			Value removed = value(1, script);
			// Every element equal by same() is removed, and the shorter list is written back.
			values.removeIf(v -> same(v, removed));
			setElements(0, values, script);
		}
	}
}
