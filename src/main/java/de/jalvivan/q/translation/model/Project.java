/*
 * JPA entity of a translation project keyed by its name, owning target languages and native texts
 * through the project field on their side, with every operation cascading. addTargetLanguage sets
 * both sides of the link before adding. getNativeTexts hands out the live list, so a caller that
 * adds a NativeText there must also set its project, since only that field is mapped.
 * getNativeText scans the list linearly.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Translation project: one per survey, named like the survey.
 */
@Entity
public class Project implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String name;

	@Enumerated(EnumType.STRING)
	private LANGUAGE nativeLanguage;

	@Temporal(TemporalType.TIMESTAMP)
	private Date importDate;

	@OneToMany(mappedBy = "project", cascade = CascadeType.ALL)
	private List<TargetLanguage> targetLanguages = new LinkedList<>();

	@OneToMany(mappedBy = "project", cascade = CascadeType.ALL)
	private List<NativeText> nativeTexts = new LinkedList<>();

	public Project() {}

	public Project(String p_name) {
		name = p_name;
	}

	public final String getName() {
		return name;
	}

	public final void setNativeLanguage(LANGUAGE p_language) {
		nativeLanguage = p_language;
	}

	public final void setImportDate(Date p_date) {
		importDate = p_date;
	}

	public final void addTargetLanguage(TargetLanguage p_targetLanguage) {
		// The link is stored through TargetLanguage's project field, so it is set before the
		// language joins the list.
		p_targetLanguage.setProject(this);
		targetLanguages.add(p_targetLanguage);
	}

	/**
	 * the stored list itself, so callers add to it
	 */
	public final List<NativeText> getNativeTexts() {
		return nativeTexts;
	}

	public final NativeText getNativeText(String p_key) {
		for (NativeText nativeText : nativeTexts) {
			// The first text whose key equals p_key wins; null when none matches.
			if (nativeText.getKey().equals(p_key)) {
				return nativeText;
			}
		}
		return null;
	}
}
