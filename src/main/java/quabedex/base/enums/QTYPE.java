/*
 * Ten question kinds; names such as singlegridq must match exactly for valueOf.
 */
package quabedex.base.enums;

public enum QTYPE {
	singleq, multiq, singlegridq, multigridq, numq, openq, passwordq, textq, uploadq, screen;
}
