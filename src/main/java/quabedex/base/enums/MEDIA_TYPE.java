/*
 * One constant, misc; valueOf accepts only that exact lowercase name.
 */
package quabedex.base.enums;

public enum MEDIA_TYPE {
	misc;
}
