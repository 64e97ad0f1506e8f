package quabedex.base;

/** Whether the quotas of a survey are active (counted and enforced). */
public class QuotaStatus
{
	/**
	 * Public and mutable; when false, quotas are neither counted nor enforced.
	 */
	public boolean active;

	public QuotaStatus(boolean p_active) {
		this.active = p_active;
	}
}
