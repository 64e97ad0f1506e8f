/*
 * Five constants; other is first (ordinal 0) and postedit last (ordinal 4).
 */
package quabedex.base.enums;

public enum SCREENRENDERREASON {
	other, changelanguage, cobrowse, finished, postedit;
}
