/*
 * Reads and writes the translation database through JPA: projects, their target languages, native
 * texts and translations. The two-argument constructor creates the EntityManagerFactory that the
 * methods use; it is stored statically and so shared by all instances. Each lookup opens its own
 * EntityManager and closes it before returning, so the entities it hands out are detached. Changes
 * reach the database only through a later merge or persist in a separate transaction. Translation
 * imports, from a file or from another study, first build a key-to-translation map and then pass
 * it to applyTranslations.
 */
package de.jalvivan.q.translation.controller;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.Project;
import de.jalvivan.q.translation.model.TargetLanguage;
import de.jalvivan.q.translation.model.Text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import quabedex.base.Ressources;
import quabedex.base.TextFile;
import quabedex.base.Utf8InputStream;
import quabedex.base.exceptions.FileFormatException;
import quabedex.base.exceptions.QException;
import quabedex.base.exceptions.UTF8BOMException;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.JsonMapper;
import quabedex.html.server.AdminActionHandler;

/**
 * 
 * DatabaseAccess : benötigte zugriffe auf Übersetzungs-Datenbank
 *
 */
public class DatabaseAccess {
	
/**
 * Null until a two-argument constructor runs. Each such call replaces it for every instance,
 * including instances built with the no-argument constructor.
 */
private static EntityManagerFactory entityManagerFactory;

	public DatabaseAccess() {}
	
	/**
	 * Konstruktor nimmt AdminActionHandler entgegen
	 * 
	 * @param p_server
	 */
	public DatabaseAccess(AdminActionHandler p_server, boolean p_resetdb) {
		entityManagerFactory = FileUtils.createEntityManagerFactory(p_server, p_resetdb, "translation");
	}
	
	/**
	 * Returns the assigned translators of the study's target language as an unchecked raw list.
	 * The EntityManager is closed only after the results have been read.
	 */
	public final synchronized List<String> findTranslators(String p_studyname, LANGUAGE p_language) {
		List result;
		EntityManager em = entityManagerFactory.createEntityManager();
		Query query = em.createQuery("select tl.assignedTranslators from TargetLanguage tl, Project p where p.name = tl.project.name AND p.name = :name AND tl.language = :lang");
		query.setParameter("name", p_studyname);
		query.setParameter("lang", p_language);
		result = query.getResultList();
		em.close();
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public final synchronized List<LANGUAGE> findLanguages(String p_studyname) {
		EntityManager em = entityManagerFactory.createEntityManager();
		Query languageQuery = em.createQuery("select tl.language from TargetLanguage tl, Project p where p.name = tl.project.name AND p.name = :name");
		languageQuery.setParameter("name", p_studyname);
		List<LANGUAGE> languages = (List<LANGUAGE>) languageQuery.getResultList();
		em.close();
		return languages;
	}
	
	public final synchronized TargetLanguage findTargetLanguage(String p_studyname, LANGUAGE p_language) {
		TargetLanguage targetLanguage = null;
		EntityManager em = entityManagerFactory.createEntityManager();
		List<TargetLanguage> targetLanguages;
		Query targetLanguageQuery = em.createQuery("select tl from TargetLanguage tl, Project p where p.name = tl.project.name AND p.name = :name AND tl.language = :lang");
		targetLanguageQuery.setParameter("name", p_studyname);
		targetLanguageQuery.setParameter("lang", p_language);
		targetLanguages = (List<TargetLanguage>) targetLanguageQuery.getResultList();
		// The first of several matching rows is taken; null is returned when none match.
		if (targetLanguages.size() > 0) {
			targetLanguage = targetLanguages.get(0);
		}
		em.close();
		if (targetLanguage != null) {
			return targetLanguage;
		}
		return null;
	}
	
	/**
	 * Returns an empty LinkedList when no project exists, otherwise the query's own result list.
	 */
	@SuppressWarnings("unchecked")
	public final synchronized List<Project> findProjects() {
		EntityManager em = entityManagerFactory.createEntityManager();
		List<Project> result = new LinkedList<Project>();
		Query projectQuery = em.createQuery("select p from Project p");
		if (!projectQuery.getResultList().isEmpty()) {
			result = (List<Project>) projectQuery.getResultList();
		}
		em.close();
		return result;
	}
	
	/**
	 * Gives null for an unknown name; otherwise the project with that name is fetched with
	 * getSingleResult.
	 */
	@SuppressWarnings("unchecked")
	public final synchronized Project findProject(String p_studyname) {
		EntityManager em = entityManagerFactory.createEntityManager();
		Project result = null;
		List<Project> resultList;
		Query projectQuery = em.createQuery("select p from Project p where p.name = :name");
		projectQuery.setParameter("name", p_studyname);
		
		resultList = (List<Project>) projectQuery.getResultList();
		if (resultList.size() > 0) {
			result = (Project) projectQuery.getSingleResult();
		}
		em.close();
		
		if (result != null) {
			return result;
		}
		return null;
	}
	
	public final synchronized NativeText findNativeText(String p_studyname, String p_key) {
		EntityManager em = entityManagerFactory.createEntityManager();
		NativeText result;
		List<NativeText> resultList;
		Query nativeTextQuery = em.createQuery("select n from NativeText n where n.key = :key AND n.project.name = :name");
		nativeTextQuery.setParameter("key", p_key);
		nativeTextQuery.setParameter("name", p_studyname);
		resultList = (List<NativeText>) nativeTextQuery.getResultList();
		result = null;
		// Null when the study has no text with that key. The key is matched together with the
		// project name, so the same key in two studies does not collide.
		if (resultList.size() > 0) {
			result = (NativeText) nativeTextQuery.getSingleResult();
		}
		em.close();
		
		if (result != null) {
			return result;
		}
		return null;
	}
	
	/**
	 * Adds a new TargetLanguage for p_language to the named project and creates the project if it
	 * does not exist. An existing project, detached after findProject, is merged, while a new
	 * project is persisted.
	 */
	public final synchronized void assignLanguage(String p_studyname, LANGUAGE p_language) {
		Project project;
		boolean storeExisting = true;
		project = findProject(p_studyname);
		if (project == null) {
			storeExisting = false;
			project = new Project(p_studyname);
		}
		TargetLanguage targetlang = new TargetLanguage(p_language);
		project.addTargetLanguage(targetlang);
		if (storeExisting) {
			mergeProject(project);
		} else {
			persistProject(project);
		}
	}
	
	private synchronized void persistProject(Project p_project) {
		commitProject(p_project,COMMITTYPE.PERSIST);
	}

	/**
	 * Copies translations from another study. For each active, translatable native text of the
	 * target project, it looks up the source project's native text with the same key, and it takes
	 * the source's p_sourceLang translation only if both native wordings are equal. For example,
	 * key Q1 reading 'How old are you?' in both studies copies the translation, while a different
	 * wording skips Q1. A missing target or source project throws PersistenceException.
	 */
	public final synchronized String copyTranslations(String p_studycode, LANGUAGE p_language, boolean p_overwrite, String p_sourceStudy, LANGUAGE p_sourceLang) {
		Map<String,String> translations = new HashMap<String,String>();
		List<NativeText> nativeTexts;
		Project targetProject;
		Project sourceProject;
		
		targetProject = findProject(p_studycode);
		sourceProject = findProject(p_sourceStudy);
		if (targetProject == null || sourceProject == null) {
			throw new PersistenceException();
		}
		nativeTexts = targetProject.getNativeTexts();
		for (NativeText ntext : nativeTexts) {
			if (ntext.isActive() && ntext.isTranslatable()) {
				String key = ntext.getKey();
				Text targetText = ntext.getText();
				String current_native = targetText == null ? null : targetText.getValue();
				NativeText sourceNative = sourceProject.getNativeText(key);
				Text sourceText = sourceNative == null ? null : sourceNative.getText();
				String source_native = sourceText == null ? null : sourceText.getValue();
				// Skips the text when JsonMapper.isEmpty reports the pair of native wordings as
				// empty.
				if (JsonMapper.isEmpty(new String[] {current_native, source_native})) {
					continue;
				}
				if (current_native.equals(source_native)) {
					Text lang2text = sourceText.getTranslation(p_sourceLang);
					String newTranslation = lang2text == null ? null : lang2text.getValue();
					if (!JsonMapper.isEmpty(new String[] {newTranslation})) {
						translations.put(key, newTranslation);
					}
				}
			}
		}
		// The collected map is written into p_language, not into p_sourceLang, and p_overwrite is
		// honoured.
		return applyTranslations(p_studycode,p_language,p_overwrite,translations);
	}
	
	/**
	 * Reads translations from a UTF-8 stream in one of two formats. In the CSV format, each line
	 * after the header must split into exactly 7 fields, with the key in the first field and the
	 * translation in the seventh. Otherwise each line is a key, one space and the translation, so
	 * 'Q1 How old are you?' gives key Q1. A later line with the same key overrides an earlier one.
	 */
	public final synchronized String importTranslations(String p_studycode, InputStream p_in, LANGUAGE p_language, boolean p_overwrite) throws QException {
		Map<String,String> translations = new HashMap<String, String>();

		// Datei als UTF-8 einlesen
		BufferedReader reader;
		try {
			Utf8InputStream inputStream = new Utf8InputStream(p_in);
			// Input that Utf8InputStream does not accept as UTF-8 is rejected before any line is
			// read. skipBom drops a leading byte order mark so that it does not end up in the
			// header or the first key.
			if (!inputStream.isUtf8()) {
				throw new UTF8BOMException();
			}
			inputStream.skipBom();
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		} catch (IOException ioe) {
			throw new QException(Ressources.instance.getString("ERR_READ_FILE"));
		}
		
		try {
			boolean csvFormat = false;
			boolean firstLine = true;
			String line;
			while ((line = reader.readLine()) != null) {
				// eine Kopfzeile in der ersten Zeile kennzeichnet das CSV-Format
				if (firstLine) {
					if (Ressources.isCsvHeader(line, p_language)) {
						csvFormat = true;
						firstLine = false;
						continue;
					}
					firstLine = false;
				}
				String[] nativeTranslation = null;
				if (!JsonMapper.isEmpty(new String[] {line})) {
					if (csvFormat) {
						String[] fields = JsonMapper.splitCsv(line);
						if (fields != null && fields.length == 7) {
							nativeTranslation = new String[] {fields[0],fields[6]};
						}
					} else {
						String[] fields = line.split(" ", 2);
						if (fields != null && fields.length == 2) {
							nativeTranslation = fields;
						}
					}
				}
				// A line that matches neither format aborts the whole import with
				// FileFormatException, and so does a line JsonMapper.isEmpty treats as empty. In
				// both cases nothing from the file is applied.
				if (nativeTranslation == null) {
					throw new FileFormatException();
				}
				translations.put(nativeTranslation[0], nativeTranslation[1]);
			}
		} catch (IOException ioe) {
			throw new QException(Ressources.instance.getString("ERR_READ_FILE"));
		} finally {
			try {
				// The reader, and with it the caller's stream, is closed in every case, including
				// when a format error ends the loop.
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return applyTranslations(p_studycode,p_language,p_overwrite,translations);
	}
	
	/**
	 * Writes the map into the project's native texts. A translation in p_language is set only when
	 * none exists, when it is empty, or when p_overwrite is true, and only non-empty values are
	 * used. Returns the number written with a localized message: three matching keys, one already
	 * translated, with p_overwrite false, give 2. The project is merged afterwards in one
	 * transaction.
	 */
	private synchronized String applyTranslations(String p_studycode, LANGUAGE p_language, boolean p_overwrite, Map<String, String> p_translations) {
		Project project = findProject(p_studycode);
		if (project == null) {
			throw new PersistenceException();
		}
		int countTranslation = 0;
		List<NativeText> nativeTexts = project.getNativeTexts();

		for (NativeText nativetext : nativeTexts) {
			Text txt = nativetext.getText();
			Text targetLanguageTxt = txt.getTranslation(p_language);
			if ((targetLanguageTxt==null || JsonMapper.isEmpty(new String[] {targetLanguageTxt.getValue()})) || p_overwrite) {
				String key = nativetext.getKey();
				if (p_translations.containsKey(key)) {
					if (!JsonMapper.isEmpty(new String[] {p_translations.get(key)})) {
						++countTranslation;
						if (targetLanguageTxt == null) {
							Text newTxt = new Text(p_translations.get(key), p_language);
							nativetext.getText().addTranslation(newTxt);
							// The new Text already carries the value, so setValue below is
							// skipped.
							continue;
						}
						targetLanguageTxt.setValue(p_translations.get(key));
					}
				}
			}
		}
		mergeProject(project);
		return Integer.toString(countTranslation) + " " + Ressources.instance.getString("MSG_TRANSLATIONS_MERGED");
	}
	
	
	
	/**
	 * Loads a study's native texts from lines that each hold a key, whitespace and the text. Null
	 * or empty input does nothing. A missing project is created and then persisted instead of
	 * merged, and the project's native language and import date are set.
	 */
	public final synchronized void importNativeTexts(String p_studyname, TextFile p_textlines, LANGUAGE p_language) {
		Project project;
		COMMITTYPE committype = COMMITTYPE.MERGE;
		if ((p_textlines == null) || p_textlines.isEmpty()) {
			return;
		}
		project = findProject(p_studyname);
		if (project == null) {
			project = new Project(p_studyname);
			committype = COMMITTYPE.PERSIST;
		}
		project.setNativeLanguage(p_language);
		project.setImportDate(new Date());
		
		NativeText nativetext;
		Text text;
		List<NativeText> nativeTexts;
		nativeTexts = project.getNativeTexts();
		p_textlines.reset();
		while (p_textlines.hasNextLine()) {
			String textline = p_textlines.nextLine();
			// Splits at the first whitespace only, so 'Q1 How old are you?' gives key Q1 and text
			// 'How old are you?'. Lines without whitespace are ignored.
			String[] textlineArray = textline.split("\\s", 2);
			if (textlineArray.length==2) {
				String nativeKey = textlineArray[0];
				String nativeText = textlineArray[1];
				text = new Text(nativeText,p_language);
				nativetext = new NativeText(nativeKey,text);
				// An existing entry is found through contains and indexOf, that is through
				// NativeText.equals, and only its text is replaced.
				if (!project.getNativeTexts().contains(nativetext)) {
					nativetext.setProject(project);
					project.getNativeTexts().add(nativetext);
				} else {
					((NativeText)project.getNativeTexts().toArray()[project.getNativeTexts().indexOf(nativetext)]).setText(nativetext.getText());
				}
				((NativeText)nativeTexts.toArray()[nativeTexts.indexOf(nativetext)]).setParsed(true);
				((NativeText)nativeTexts.toArray()[nativeTexts.indexOf(nativetext)]).getText().setLanguage(p_language);
			}
		}
		// Each text's active flag is taken from its parsed flag, which the loop above sets for
		// every key read in this import.
		for (NativeText ntext : nativeTexts) {
			ntext.setActive(ntext.isParsed());
		}
		commitProject(project, committype);
	}
	
	public final synchronized void saveNativeText(NativeText p_nativeText) {
		commitNativeText(p_nativeText, COMMITTYPE.MERGE);
	}

	private synchronized void mergeProject(Project p_project) {
		commitProject(p_project, COMMITTYPE.MERGE);
	}
	public final synchronized void saveTargetLanguage(TargetLanguage p_targetLanguage) {
		commitTargetLanguage(p_targetLanguage, COMMITTYPE.MERGE);
	}	

	/**
	 * Runs one transaction per call: MERGE merges the project and any other type persists it. The
	 * EntityManager is closed after the commit.
	 */
	private synchronized void commitProject(Project p_project, COMMITTYPE p_committype) {
		EntityManager em = entityManagerFactory.createEntityManager();
		EntityTransaction transaction = em.getTransaction();
		transaction.begin();
		switch (p_committype) {
		case MERGE : em.merge(p_project);break;
		default : em.persist(p_project);break;
		}
		transaction.commit();
		em.close();
	}

	private synchronized void commitNativeText(NativeText p_nativeText, COMMITTYPE p_committype) {
		EntityManager em = entityManagerFactory.createEntityManager();
		EntityTransaction transaction = em.getTransaction();
		transaction.begin();
		switch (p_committype) {
		case MERGE : em.merge(p_nativeText);break;
		default : em.persist(p_nativeText);break;
		}
		transaction.commit();
		em.close();
	}

	private synchronized void commitTargetLanguage(TargetLanguage p_targetLanguage, COMMITTYPE p_committype) {
		EntityManager em = entityManagerFactory.createEntityManager();
		EntityTransaction transaction = em.getTransaction();
		transaction.begin();
		switch (p_committype) {
		case MERGE : em.merge(p_targetLanguage);break;
		default : em.persist(p_targetLanguage);break;
		}
		transaction.commit();
		em.close();
	}

}
