package de.jalvivan.q.maildispatcher;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Body of getidstates: the survey and the respondent ids asked for.
 */
public class GetIdStatesRequestFrame extends RequestFrame {

	private String studyName;
	/**
	 * Starts as an empty list rather than null.
	 */
	private List<String> ids = new LinkedList<>();

	public final String getStudyName() {
		return studyName;
	}

	public final List<String> getIds() {
		return ids;
	}
}
