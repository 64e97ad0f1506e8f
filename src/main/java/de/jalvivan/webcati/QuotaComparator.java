package de.jalvivan.webcati;

import java.util.Comparator;

import quabedex.base.QuotaEntity;
import quabedex.base.Sorting;

/**
 * Orders quotas by the given sortings in turn: field "name", "desc" (or "description"), "current"
 * or "target"; order "desc" descends, anything else ascends. Unknown fields are ignored.
 */
final class QuotaComparator implements Comparator<QuotaEntity> {

	private final Sorting[] sortings;

	QuotaComparator(WebcatiRequestHandler p_handler, Sorting[] p_sortings) {
		sortings = p_sortings;
	}

	@Override
	public int compare(QuotaEntity p_a, QuotaEntity p_b) {
		// Later sortings only break ties left by earlier ones.
		for (Sorting sorting : sortings) {
			int result;
			// Every sorting needs a non-null field and order.
			switch (sorting.getField().toLowerCase()) {
				case "name":
					result = compareText(p_a.name, p_b.name);
					break;
				case "desc":
				case "description":
					result = compareText(p_a.desc, p_b.desc);
					break;
				case "current":
					result = Long.compare(p_a.current, p_b.current);
					break;
				case "target":
					result = Long.compare(p_a.target, p_b.target);
					break;
				default:
					result = 0;
			}
			if (result != 0) {
				// Only the deciding sorting's order applies: with name asc, current desc, equal
				// names sort by falling current.
				return sorting.getOrder().equalsIgnoreCase("desc") ? -result : result;
			}
		}
		return 0;
	}

	private static int compareText(String p_a, String p_b) {
		if (p_a == null || p_b == null) {
			// Null text sorts before any text.
			return p_a == null ? (p_b == null ? 0 : -1) : 1;
		}
		return p_a.compareToIgnoreCase(p_b);
	}
}
