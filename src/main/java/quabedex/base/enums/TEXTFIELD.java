/*
 * Declares a single constant, custom, as the only text field kind.
 */
package quabedex.base.enums;

public enum TEXTFIELD {
	custom;
}
