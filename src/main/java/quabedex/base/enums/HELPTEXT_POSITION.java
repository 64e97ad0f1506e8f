/*
 * One constant, template; valueOf accepts only that exact lowercase name.
 */
package quabedex.base.enums;

public enum HELPTEXT_POSITION {
	template;
}
