package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Renders the screens of a script. It takes the script's html commands; every command raises
 * counter, so a setting applies to what is defined after it.
 */
public abstract class DataSource {

	/**
	 * Tells apart settings made before and after a definition; it must only grow.
	 */
	protected int counter;

	public abstract void setStringSource(SurveyScript stringSource);

	public abstract void processTokens(List<Token> list, String command, Logger logger, SurveyScript stringtab);
}
