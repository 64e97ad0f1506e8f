package quabedex.base;

/** strcutright(target, source, n): target gets the last n characters of the source's text. */
final class StrCutRightAction extends StrCutLeftAction {

	StrCutRightAction(String target, String source, int length) {
		super(target, source, length);
	}

	@Override
	String cut(String text, int n) {
		// n is already clamped; e.g. "abcdef" with n = 2 gives "ef".
		return text.substring(text.length() - n);
	}
}
