package quabedex.base.json.model;

import java.io.Serializable;

import quabedex.base.enums.UI_PAGE;

/**
 * A page of the CAPI app's UI, sent as JSON; page names the view that shows it.
 */
public abstract class Base implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once by the subclass constructor and never changed.
	 */
	private final UI_PAGE page;

	protected Base(UI_PAGE p_page) {
		page = p_page;
	}
}
