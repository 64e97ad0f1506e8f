package quabedex.base.enums;

/** How a respondent id is passed: s session (cookie), t token in the link, m manual entry. */
public enum IDMODE {
	s, t, m;
}
