package de.jalvivan.webcati;

import quabedex.base.Sorting;
import quabedex.base.json.model.http.RequestFrame;

/**
 * Body of getquota: filter (search term, state "open" or "closed"), sort order and the page asked
 * for.
 */
public class GetQuotaRequestFrame extends RequestFrame {

	private String searchTerm;
	private String state;
	/**
	 * Boxed, so paging left out stays null rather than 0; read with a null check.
	 */
	private Integer entriesPerPage;
	private Integer pageNumber;
	private Sorting[] sortings;

	public final String getSearchTerm() {
		return searchTerm;
	}

	public final String getState() {
		return state;
	}

	public final Integer getEntriesPerPage() {
		return entriesPerPage;
	}

	public final Integer getPageNumber() {
		return pageNumber;
	}

	public final Sorting[] getSortings() {
		return sortings;
	}
}
