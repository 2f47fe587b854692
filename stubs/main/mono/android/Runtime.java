package mono.android;

/**
 * Stand-in for the Xamarin.Android runtime (Mono.Android), which can't be had here: it records what
 * the Java callable wrappers hand to the runtime, and checks each registered method table against
 * the methods the class declares, as the runtime does when it binds them.
 */
public class Runtime {
	/** What the wrappers handed to the runtime, in order: registrations, activations and forwarded calls. */
	public static final java.util.List<String> log = new java.util.ArrayList<String> ();

	private static final java.util.Map<Class<?>, String> types = new java.util.HashMap<Class<?>, String> ();

	/**
	 * Unlike Xamarin.Android, whose register is native and binds each listed method to its managed
	 * handler, this binds nothing and only checks and logs.
	 */
	public static synchronized void register (String managedType, Class nativeClass, String methods)
	{
		StringBuilder bound = new StringBuilder ();
		for (String entry : methods.split ("\n")) {
			if (entry.isEmpty ())
				continue;
			// name:signature:handler[:invoker]
			String[] parts = entry.split (":", 4);
			if (parts.length < 3 || !declares (nativeClass, parts [0], parts [1]))
				throw new IllegalArgumentException (nativeClass.getName () + " declares no method for '" + entry + "'");
			bound.append (bound.length () == 0 ? "" : ", ").append (parts [0]).append (parts [1]);
		}
		types.put (nativeClass, managedType);
		record ("register " + managedType + " -> " + nativeClass.getName () + " [" + bound + "]");
	}

	/** The managed type a Java class was registered for, or its Java name when it wasn't. */
	public static synchronized String typeOf (Class<?> cls)
	{
		String type = types.get (cls);
		return type != null ? type : cls.getName ();
	}

	public static synchronized void record (String line)
	{
		log.add (line);
	}

	static boolean declares (Class<?> cls, String name, String signature)
	{
		for (java.lang.reflect.Method m : cls.getDeclaredMethods ()) {
			if (!m.getName ().equals (name))
				continue;
			StringBuilder desc = new StringBuilder ("(");
			for (Class<?> p : m.getParameterTypes ())
				desc.append (descriptor (p));
			if (desc.append (')').append (descriptor (m.getReturnType ())).toString ().equals (signature))
				return true;
		}
		return false;
	}

	static String descriptor (Class<?> type)
	{
		if (type.isArray ())
			return "[" + descriptor (type.getComponentType ());
		if (!type.isPrimitive ())
			return "L" + type.getName ().replace ('.', '/') + ";";
		String[][] primitives = { {"void", "V"}, {"boolean", "Z"}, {"byte", "B"}, {"char", "C"}, {"short", "S"}, {"int", "I"}, {"long", "J"}, {"float", "F"}, {"double", "D"} };
		for (String[] p : primitives)
			if (p [0].equals (type.getName ()))
				return p [1];
		throw new IllegalArgumentException (type.getName ());
	}
}
