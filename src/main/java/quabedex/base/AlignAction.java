package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * lalign(target, x, width [, "fill"]) and ralign(...): target gets the text of x padded to the
 * width with blanks or the fill character, on the right (1, lalign) or on the left (2, ralign).
 */
final class AlignAction extends ScriptAction {
	private final int mode;

	AlignAction(String keyword, Token[] params, SurveyScript script, int mode) {
		super(keyword, params);
		this.mode = mode;
	}

	@Override
	void execute(SurveyScript script) {
		String text = text(1, script);
		String fill = args.size() > 3 ? text(3, script) : " ";
		StringBuilder padding = new StringBuilder();
		// Only the first fill character counts; text at least width long is neither padded nor
		// cut. E.g. ralign "7", 3, "0" gives "007".
		for (int n = intValue(2, script) - text.length(); n > 0 && !fill.isEmpty(); n--) {
			padding.append(fill.charAt(0));
		}
		assign(0, mode == 1 ? text + padding : padding + text, script);
	}
}
