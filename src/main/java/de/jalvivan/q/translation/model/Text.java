/*
 * JPA entity, in table TEXTENTRY, for one value in one language; a native Text holds its
 * translations as child Text rows linked by a PARENT_ID column, with every operation cascading.
 * getTranslation returns the first child whose language matches, so a second translation in the
 * same language cannot be reached through it.
 */
package de.jalvivan.q.translation.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A text in one language; a native text holds its translations.
 */
@Entity
@Table(name = "TEXTENTRY")
public class Text implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	/**
	 * Mapped as a large object, so a text is not limited to a plain string column's length.
	 */
	@Lob
	@Column(name = "TEXTVALUE")
	private String value;

	@Enumerated(EnumType.STRING)
	private LANGUAGE language;

	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "PARENT_ID")
	private List<Text> translations = new LinkedList<>();

	public Text() {}

	public Text(String p_value, LANGUAGE p_language) {
		value = p_value;
		language = p_language;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String p_value) {
		value = p_value;
	}

	public final LANGUAGE getLanguage() {
		return language;
	}

	public final void setLanguage(LANGUAGE p_language) {
		language = p_language;
	}

	/**
	 * @return the translation into p_language, or null
	 */
	public final Text getTranslation(LANGUAGE p_language) {
		for (Text translation : translations) {
			// Enum constants compare by identity; a null p_language matches a translation without
			// a language.
			if (translation.language == p_language) {
				return translation;
			}
		}
		return null;
	}

	public final void addTranslation(Text p_translation) {
		translations.add(p_translation);
	}
}
