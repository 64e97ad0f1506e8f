package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.GroupToken;
import quabedex.base.tokenizer.Token;

/**
 * foreach (var = x, y, ...) {actions}: var takes the text of each item in turn; an item naming
 * an array, vararray or textarray gives its elements. The loop variable is created when the
 * script has none of that name.
 */
final class ForEachAction extends ScriptAction {
	private final String variable;
	private final CommandList body;

	ForEachAction(GroupToken header, Token[] body, SurveyScript script) {
		// The first header token is the loop variable; the items start at the third token.
		super("foreach", Token.subArray(header.getTokens(), 2));
		this.variable = header.getTokens()[0].getText();
		// Added before the body is parsed, so the body can refer to the variable.
		if (script.getVariable(variable) == null) {
			script.addVariable(new StringVariable(variable, script));
		}
		this.body = new CommandList(body, script);
	}

	@Override
	void execute(SurveyScript script) {
		Variable2 var = script.getVariableChecked(variable);
		// Items run in order; an array item gives all its elements before the next item.
		for (int i = 0; i < args.size(); i++) {
			for (String item : items(i, script)) {
				var.setValue(item);
				body.execute(script);
			}
		}
	}

	/** The texts an item stands for: the elements of an array, or its own text. */
	private List<String> items(int i, SurveyScript script) {
		List<String> items = new ArrayList<String>();
		// Only an item of exactly one token can name an array; longer items are always text.
		boolean single = args.get(i).length == 1;
		Variable2 var = single ? script.getVariable(name(i)) : null;
		if (var instanceof TextArray) {
			// Text array elements are numbered from 1 to size().
			for (int n = 1; n <= ((TextArray) var).size(); n++) {
				items.add(((TextArray) var).getText(n));
			}
		} else if (var instanceof ArrayVariable || single && script.getVarArray(name(i)) != null) {
			for (Value v : elements(i, script)) {
				items.add(v.toString());
			}
		} else {
			// Anything else, including an unknown name, is one item.
			items.add(text(i, script));
		}
		return items;
	}

	@Override
	void close() {
		body.close();
	}
}
