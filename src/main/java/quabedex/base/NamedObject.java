package quabedex.base;

/**
 * Anything kept in an ObjectRegistry under its name.
 */
public interface NamedObject {
	/**
	 * The name is the registry key. Another object with the same name replaces this one.
	 */
	String getName();
}
