package quabedex.base;

/**
 * The legacy idproperties.cfg of a survey.
 */
class IdProperties
{
	/**
	 * Plain fields, defaulting to false, false and null until set.
	 */
	boolean testMode;
	boolean acceptUnknown;
	String urlName;
}
