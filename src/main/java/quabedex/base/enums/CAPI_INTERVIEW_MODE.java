/*
 * Two modes; valueOf accepts only the exact lowercase names anonymous and sample.
 */
package quabedex.base.enums;

public enum CAPI_INTERVIEW_MODE {
	anonymous, sample;
}
