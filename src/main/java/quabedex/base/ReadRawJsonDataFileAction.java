package quabedex.base;

/** readrawjsondatafile("path"): as readjsondatafile, with the path taken as written. */
final class ReadRawJsonDataFileAction extends ReadJsonDataFileAction {

	/**
	 * Reads the path exactly as the parent does.
	 */
	ReadRawJsonDataFileAction(String path) {
		super(path);
	}
}
