package quabedex.base.datatransfer.requests;

/**
 * What a multipart upload to the servlet carries; the part named getParameterName() holds the code.
 */
public enum FileTransferType
{
	CAPI_DATAFILE, COLMAP, DATAFILE, MEDIAFILE, SURVEYZIP, UNKNOWN, LOAD_DATA_FILE, HOTSPOT_COORDS, PAGE_IMG, RESTORE_FILE;

	public static String getParameterName()
	{
		return "filetransfertype";
	}

	public String getCode()
	{
		// The code is the constant's name, so renaming a constant changes what uploads must send.
		return name();
	}

	/** the type with that code, UNKNOWN for any other text */
	public static FileTransferType fromString(String code)
	{
		for (FileTransferType type : values())
		{
			// Case and surrounding blanks are ignored. null is compared as "" and gives UNKNOWN.
			if (type.getCode().equalsIgnoreCase(code == null ? "" : code.trim()))
				return type;
		}
		return UNKNOWN;
	}
}
