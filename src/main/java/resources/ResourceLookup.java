/*
 * Turns a resource type and a name into the int id held by the app's generated R class, using
 * reflection at run time. The typed methods and their getXxxId aliases all end in lookup with a
 * fixed type string. lookup loads R's nested class for that type and reads the named static field.
 * Any exception on the way comes back as a ResourceNotFoundException.
 */
package resources;

/**
 * Finds resource ids of the app's R class by type and name, at run time.
 */
public class ResourceLookup {

	/**
	 * Base of the lookup exceptions, so a caller can catch any lookup failure in one clause.
	 */
	public static class LookupException extends Exception {
		public LookupException(String message) {
			super(message);
		}
	}

	public static class ResourceNotFoundException extends LookupException {
		public ResourceNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * Builds the binary name of R's nested class, such as R$layout for type layout, since nested
	 * classes are named with a dollar sign; getInt(null) works because the fields are static.
	 */
	private static int lookup(String type, String name) throws ResourceNotFoundException {
		try {
			return Class.forName("org.prirerel.mapyourtown.R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			// A missing class, a missing field or a field that is not an int all end here,
			// reported as type/name, for example layout/main.
			throw new ResourceNotFoundException(type + "/" + name);
		}
	}

	public static int layout(String name) throws ResourceNotFoundException { return lookup("layout", name); }
	public static int id(String name) throws ResourceNotFoundException { return lookup("id", name); }
	public static int string(String name) throws ResourceNotFoundException { return lookup("string", name); }
	public static int drawable(String name) throws ResourceNotFoundException { return lookup("drawable", name); }
	public static int color(String name) throws ResourceNotFoundException { return lookup("color", name); }
	public static int array(String name) throws ResourceNotFoundException { return lookup("array", name); }
	public static int attr(String name) throws ResourceNotFoundException { return lookup("attr", name); }
	public static int xml(String name) throws ResourceNotFoundException { return lookup("xml", name); }

	public static int getLayoutId(String name) throws ResourceNotFoundException { return layout(name); }
	public static int getIdId(String name) throws ResourceNotFoundException { return id(name); }
	public static int getStringId(String name) throws ResourceNotFoundException { return string(name); }
	public static int getDrawableId(String name) throws ResourceNotFoundException { return drawable(name); }
	public static int getColorId(String name) throws ResourceNotFoundException { return color(name); }
	public static int getArrayId(String name) throws ResourceNotFoundException { return array(name); }
	public static int getAttrId(String name) throws ResourceNotFoundException { return attr(name); }
	/**
	 * Mipmap has no typed shortcut, so this alias calls lookup directly.
	 */
	public static int getMipmapId(String name) throws ResourceNotFoundException { return lookup("mipmap", name); }

	/** The id of the string resource with this name. */
	public static int resourceIdFor(String name) throws ResourceNotFoundException { return string(name); }
}
