package de.jalvivan.q.webcati.model;

/**
 * A screen of the survey in the screen list.
 */
public class Screen {

	private String name;
	private String label;

	/**
	 * Only name and label are kept for the list.
	 */
	public Screen(String p_name, String p_label) {
		name = p_name;
		label = p_label;
	}
}
