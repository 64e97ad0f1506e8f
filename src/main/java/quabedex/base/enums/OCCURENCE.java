/*
 * One constant, none; valueOf accepts only that exact lowercase name.
 */
package quabedex.base.enums;

public enum OCCURENCE {
	none;
}
