/*
 * Keyed native-language text of a translation project, stored as a JPA entity that owns its Text
 * by cascade, while the Text holds the translations. Equality and hash use only the key, so
 * entities with the same key are equal whatever their id or project. setText keeps an existing
 * Text row and copies value and language into it, so translations already attached stay. parsed is
 * transient and starts false for every loaded object.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

/**
 * A text of the survey in its native language, by key. Equal by key.
 */
@Entity
public class NativeText implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Generated on first persist; equals and hashCode ignore it.
	 */
	@Id
	@GeneratedValue
	private long id;

	@Column(name = "TEXTKEY")
	private String key;

	@ManyToOne
	private Project project;

	/**
	 * Persisting, merging or removing this entity cascades to its Text.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	private Text text;

	private boolean active = true;

	private boolean translatable = true;

	/**
	 * set while a native text import finds the key; not stored
	 */
	@Transient
	private boolean parsed;

	public NativeText() {}

	public NativeText(String p_key, Text p_text) {
		key = p_key;
		text = p_text;
	}

	public final String getKey() {
		return key;
	}

	public final void setProject(Project p_project) {
		project = p_project;
	}

	public final Text getText() {
		return text;
	}

	/**
	 * An existing text takes the new value in place, so its translations stay.
	 */
	public final void setText(Text p_text) {
		// With no current Text, or when clearing, the reference itself is replaced.
		if (text == null || p_text == null) {
			text = p_text;
		} else {
			text.setValue(p_text.getValue());
			text.setLanguage(p_text.getLanguage());
		}
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean p_active) {
		active = p_active;
	}

	public final boolean isTranslatable() {
		return translatable;
	}

	public final boolean isParsed() {
		return parsed;
	}

	public final void setParsed(boolean p_parsed) {
		parsed = p_parsed;
	}

	@Override
	public boolean equals(Object p_other) {
		if (!(p_other instanceof NativeText)) {
			return false;
		}
		String otherKey = ((NativeText) p_other).key;
		// Two null keys count as equal.
		return key == null ? otherKey == null : key.equals(otherKey);
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}
}
