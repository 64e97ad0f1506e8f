package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * loadarrayex(array, x): the elements get the numbers of the text of x (a string or a variable),
 * separated by blanks, "," or ";"; the others become missing.
 */
final class LoadArrayExAction extends ScriptAction {

	LoadArrayExAction(String keyword, Token[] params, SurveyScript script) {
		super(keyword, params);
	}

	@Override
	void execute(SurveyScript script) {
		if (elements(0, script) == null) {
			return;
		}
		List<Value> values = new ArrayList<Value>();
		String text = text(1, script).trim();
		// Text that is empty after trimming gives no values, so every element becomes missing.
		if (!text.isEmpty()) {
			// A run of separators counts as one: "1, 2;;3" gives 1, 2, 3.
			for (String part : text.split("[\\s,;]+")) {
				values.add(Value.parse(part));
			}
		}
		setElements(0, values, script);
	}
}
