package de.jalvivan.q.translation.model;

/** Languages of a translation project, by ISO 639-1 code. */
public enum LANGUAGE {
	/**
	 * Entities store these with EnumType.STRING, so renaming a constant changes the stored values.
	 */
	ar, bg, cs, da, de, el, en, es, et, fi, fr, hr, hu, it, ja, lt, lv, nl, no, pl, pt, ro, ru, sk, sl, sr, sv, tr, uk,
	zh;
}
