/*
 * Two constants, nomissing and all; valueOf matches these lowercase names exactly.
 */
package quabedex.base.enums;

public enum GRIDERRORTYPE {
	nomissing, all;
}
