/*
 * Holds the outcome of id uploads in four lists: added, rejected, duplicate ids and error texts.
 * Callers fill the lists through the getters, which hand out the fields themselves.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * The outcome of an id upload or generation: added, rejected and duplicate ids, and error texts.
 */
public class IDUploadResult
{
	private final List<String> added = new LinkedList<String>();
	private final List<String> rejected = new LinkedList<String>();
	private final List<String> duplicates = new LinkedList<String>();
	private final List<String> errors = new LinkedList<String>();

	public List<String> getAdded()
	{
		return added;
	}

	public List<String> getRejected()
	{
		return rejected;
	}

	public List<String> getDuplicates()
	{
		return duplicates;
	}

	public List<String> getErrors()
	{
		return errors;
	}

	public void merge(IDUploadResult other)
	{
		// A null result adds nothing. Otherwise each of other's lists is appended in order to the
		// matching list here, and entries already present are kept again.
		if (other == null)
			return;
		added.addAll(other.added);
		rejected.addAll(other.rejected);
		duplicates.addAll(other.duplicates);
		errors.addAll(other.errors);
	}
}
