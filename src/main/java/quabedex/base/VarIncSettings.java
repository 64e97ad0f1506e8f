package quabedex.base;

/**
 * How the variable include file is written: its kind, with or without header comments, in which
 * language (a language file of the survey, or null for the script's texts) and whether HTML is
 * removed from the lines.
 */
public class VarIncSettings
{
	private final Ressources.VARINC_TYPE type;
	private final boolean writeComments;
	private final String languageRessourceFile;
	private final boolean deleteHTML;

	/**
	 * The settings are fixed here and nothing sets them later. To change a setting, create a new
	 * instance.
	 */
	public VarIncSettings(Ressources.VARINC_TYPE p_type, boolean p_writeComments, String p_languageRessourceFile, boolean p_deleteHTML) {
		this.type = p_type;
		this.writeComments = p_writeComments;
		this.languageRessourceFile = p_languageRessourceFile;
		this.deleteHTML = p_deleteHTML;
	}

	public final Ressources.VARINC_TYPE getType() {
		return type;
	}

	public final boolean isWriteComments() {
		return writeComments;
	}

	public final String getLanguageRessourceFile() {
		return languageRessourceFile;
	}

	public final boolean isDeleteHTML() {
		return deleteHTML;
	}
}
