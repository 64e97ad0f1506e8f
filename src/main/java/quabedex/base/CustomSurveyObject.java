package quabedex.base;

/**
 * Base of a survey module named by "customsurveyobject = CLASS": the class needs a public
 * constructor without arguments; the script gets one string variable per module slot
 * (_custom1 ... _customN).
 */
public abstract class CustomSurveyObject
{
	/**
	 * The number of slots, N in _custom1 ... _customN.
	 */
	public abstract int getVariableCount();
}
