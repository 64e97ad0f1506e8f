/*
 * A single constant, manual; valueOf accepts only that exact lowercase name.
 */
package quabedex.base.enums;

public enum CAPI_SYNC_MODE {
	manual;
}
