/*
 * Two states a variable can be in: missing or valid.
 */
package quabedex.base.enums;

public enum VARSTATE {
	missing,
	valid;
}
