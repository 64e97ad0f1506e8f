/*
 * Three levels; ERROR is declared first (ordinal 0), then WARNING and INFO.
 */
package quabedex.base.enums;

public enum LOGLEVEL {
	ERROR, WARNING, INFO;
}
