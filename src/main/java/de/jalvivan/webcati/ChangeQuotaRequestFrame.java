package de.jalvivan.webcati;

import de.jalvivan.q.webcati.model.Quota;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Body of changequota: the survey and the quotas to change.
 */
public class ChangeQuotaRequestFrame extends RequestFrame {

	/**
	 * Starts as an empty list, not null.
	 */
	private List<Quota> quotas = new LinkedList<>();

	public final List<Quota> getQuotas() {
		return quotas;
	}
}
