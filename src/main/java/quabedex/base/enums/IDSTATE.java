/*
 * Five states from undef to finished; ordinals follow declaration order, undef 0.
 */
package quabedex.base.enums;

public enum IDSTATE {
	undef, fresh, active, cancelled, finished;
}
