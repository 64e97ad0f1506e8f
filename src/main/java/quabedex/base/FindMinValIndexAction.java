package quabedex.base;

import quabedex.base.tokenizer.Token;

/** findminvalindex(target, array): target gets the index (from 1) of the first smallest element, missing if none is given. */
final class FindMinValIndexAction extends FindMaxValIndexAction {

	FindMinValIndexAction(String keyword, Token[] params, SurveyScript script) {
		super(keyword, params, script);
	}

	@Override
	boolean before(double value, double best) {
		return value < best;
	}
}
