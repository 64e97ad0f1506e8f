/*
 * JPA entity for one target language of a Project, with a generated id and the translators' names
 * kept in a separate element-collection table. Its project link is set only from the same package,
 * through Project.addTargetLanguage.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A language a project is translated into, with the users assigned to translate it.
 */
@Entity
public class TargetLanguage implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	@Enumerated(EnumType.STRING)
	private LANGUAGE language;

	@ManyToOne
	private Project project;

	/**
	 * setAssignedTranslators replaces this list with the caller's own list object.
	 */
	@ElementCollection
	private List<String> assignedTranslators = new LinkedList<>();

	public TargetLanguage() {}

	public TargetLanguage(LANGUAGE p_language) {
		language = p_language;
	}

	final void setProject(Project p_project) {
		project = p_project;
	}

	public final void setAssignedTranslators(List<String> p_translators) {
		assignedTranslators = p_translators;
	}
}
