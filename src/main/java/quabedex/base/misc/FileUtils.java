package quabedex.base.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import quabedex.base.enums.MEDIA_TYPE;
import quabedex.html.server.AdminActionHandler;

/**
 * File helpers (UTF-8 readers and writers, JSON files, copy, move, delete) and the factory of the
 * translation database.
 */
public final class FileUtils {

	private FileUtils() {}

	/**
	 * Factory of the persistence unit p_unit on the database of that name (URL from
	 * AdminActionHandler.getJdbcUrl). Tables are dropped and created again only when p_reset is
	 * set, otherwise missing ones are created and the data is kept. The database is first
	 * contacted when an EntityManager is made.
	 */
	public static EntityManagerFactory createEntityManagerFactory(AdminActionHandler p_server, boolean p_reset, String p_unit) {
		Map<String, String> properties = new HashMap<>();
		properties.put("javax.persistence.jdbc.driver", AdminActionHandler.getDriver().getDriver());
		properties.put("javax.persistence.jdbc.url", p_server.getJdbcUrl(p_unit));
		properties.put("javax.persistence.jdbc.user", AdminActionHandler.getDbUser());
		properties.put("javax.persistence.jdbc.password", AdminActionHandler.getDbPassword());
		// drop-and-create-tables deletes all stored rows on every start. create-or-extend-tables
		// only adds missing tables and columns and keeps the rows.
		properties.put("eclipselink.ddl-generation", p_reset ? "drop-and-create-tables" : "create-or-extend-tables");
		return Persistence.createEntityManagerFactory(p_unit, properties);
	}

	/**
	 * The file is opened at once and FileNotFoundException is thrown if it is missing. The caller
	 * closes the reader.
	 */
	public static BufferedReader openReader(File p_file) throws IOException {
		return openReader(new FileInputStream(p_file));
	}

	public static BufferedReader openReader(InputStream p_in) {
		return new BufferedReader(new InputStreamReader(p_in, StandardCharsets.UTF_8));
	}

	/**
	 * With p_append false, an existing file is truncated.
	 */
	public static Writer openWriter(File p_file, boolean p_append) throws IOException {
		return new OutputStreamWriter(new FileOutputStream(p_file, p_append), StandardCharsets.UTF_8);
	}

	/**
	 * Creates the file, and its folders, if it does not exist.
	 * 
	 * @return true if the file exists afterwards
	 */
	public static boolean createFile(File p_file) {
		try {
			// getAbsoluteFile, because a bare relative name such as "a.txt" has no parent
			// otherwise.
			File parent = p_file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			// Returns false when the file already exists; that case still ends as true below.
			p_file.createNewFile();
		} catch (IOException e) {
			return false;
		}
		return p_file.exists();
	}

	public static void copyFile(File p_source, File p_target) throws IOException {
		Files.copy(p_source.toPath(), p_target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Moves p_source into the folder p_targetDir (created if missing), keeping its name.
	 */
	public static void moveFile(File p_source, File p_targetDir) throws IOException {
		// exists() comes first because mkdirs() returns false for a folder that is already there.
		if (!p_targetDir.exists() && !p_targetDir.mkdirs()) {
			throw new IOException("Couldn't create " + p_targetDir.getAbsolutePath());
		}
		// A file of the same name already in the folder is replaced.
		Files.move(p_source.toPath(), new File(p_targetDir, p_source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 * 
	 * @throws FileNotFoundException if it does not exist or cannot be deleted
	 */
	public static void deleteFile(File p_file) throws FileNotFoundException {
		if (!p_file.exists()) {
			throw new FileNotFoundException(p_file.getAbsolutePath());
		}
		// listFiles() is null for a plain file, which ends the recursion. Children are deleted
		// first, since a folder must be empty to be deleted. A failure midway leaves the entries
		// deleted so far gone.
		File[] children = p_file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		if (!p_file.delete()) {
			throw new FileNotFoundException(p_file.getAbsolutePath());
		}
	}

	public static void deleteDirectory(File p_dir) throws FileNotFoundException {
		deleteFile(p_dir);
	}

	public static <T> T readJson(File p_file, Class<T> p_class, String p_encoding) throws IOException {
		// p_encoding is a charset name. An unknown one throws UnsupportedEncodingException, which
		// is an IOException.
		try (Reader reader = new InputStreamReader(new FileInputStream(p_file), p_encoding)) {
			return JsonMapper.fromJson(reader, p_class);
		}
	}

	public static void writeJson(File p_file, Object p_object, String p_encoding) throws IOException {
		// Overwrites any existing content.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(p_file), p_encoding)) {
			writer.write(JsonMapper.toJson(p_object));
		}
	}

	/**
	 * The plain file name of p_name: no folders, and only letters, digits, '.', '-' and '_'
	 * (others become '_'), never "." or "..".
	 */
	public static String sanitizeFileName(String p_name) {
		// Both kinds of slash count as folder separators, so "a\\b/c.txt" gives "c.txt".
		String name = p_name.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		// For example "my file?.txt" gives "my_file_.txt".
		name = name.replaceAll("[^\\p{L}\\p{N}._-]", "_");
		// '.' is an allowed character, so "." and ".." would pass unchanged. The prefix makes them
		// "_." and "_..", and an empty name becomes "_".
		if (name.isEmpty() || name.equals(".") || name.equals("..")) {
			name = "_" + name;
		}
		return name;
	}

	/**
	 * Folder, relative to the media root, of the files a respondent gave to a question:
	 * "type/respondent/case/question/".
	 */
	public static String mediaPath(MEDIA_TYPE p_type, String p_respondentId, String p_caseId, String p_questionId) {
		// Each id is sanitized, so none can add a folder level or point to a parent folder.
		return p_type.name() + "/" + sanitizeFileName(p_respondentId) + "/" + sanitizeFileName(p_caseId) + "/"
				+ sanitizeFileName(p_questionId) + "/";
	}
}
