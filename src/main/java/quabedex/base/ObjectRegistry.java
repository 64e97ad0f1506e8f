package quabedex.base;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named objects by their exact name, in the order they were added. Adding a name again replaces
 * the earlier object.
 */
public final class ObjectRegistry implements Iterable<NamedObject> {
	/**
	 * Putting an existing name again replaces the value but keeps the first insertion position.
	 */
	private final Map<String, NamedObject> objects = new LinkedHashMap<String, NamedObject>();

	public ObjectRegistry() {
	}

	public final void add(NamedObject object) {
		objects.put(object.getName(), object);
	}

	public final Object get(String name) {
		// Callers cast the result. An unknown name gives null.
		return objects.get(name);
	}

	public final boolean contains(String name) {
		return objects.containsKey(name);
	}

	@Override
	public final Iterator<NamedObject> iterator() {
		return objects.values().iterator();
	}
}
