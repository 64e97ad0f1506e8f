package de.jalvivan.webcati;

import java.util.LinkedList;
import java.util.List;

import quabedex.html.qview.HtmlSurveyPage;

/**
 * The interview loaded for a WebCATI request, or null with the reasons in errors.
 */
final class LoadResult {
	HtmlSurveyPage page;
	/**
	 * Starts empty, so reasons can be appended without a null check.
	 */
	List<String> errors = new LinkedList<>();
}
