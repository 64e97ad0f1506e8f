package quabedex.base.archive;

import java.io.File;

import quabedex.base.FileRessourceAccess;
import quabedex.base.Logger;
import quabedex.html.server.AdminActionHandler;

/**
 * The resource access of surveys whose interviews are kept in the archive folder: scripts and
 * settings come from the survey folder, the interviews (database/) from archivePath/&lt;survey&gt;.
 */
public class ArchiveRessourceAccess extends FileRessourceAccess
{
	public ArchiveRessourceAccess(AdminActionHandler server, String surveyPath, String mediaRoot, String appPath,
			String archivePath, String documentRoot, Logger logger, File gtcApp, String binPath)
	{
		// archivePath is not passed to the superclass. It only replaces caseRoot afterwards.
		super(server, surveyPath, mediaRoot, appPath, documentRoot, logger, gtcApp, binPath);
		// Without an archive path, caseRoot stays as the superclass constructor set it.
		if (archivePath != null)
			this.caseRoot = archivePath;
	}
}
