/*
 * One constant, database; valueOf accepts only that exact lowercase name.
 */
package quabedex.base.enums;

public enum ID_SOURCE {
	database;
}
