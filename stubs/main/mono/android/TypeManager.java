package mono.android;

/**
 * Stand-in for the Xamarin.Android runtime's type manager: records each activation of a managed
 * peer with the signature of the managed constructor and its arguments.
 */
public class TypeManager {
	/**
	 * Creates no managed peer, unlike Xamarin.Android's Activate, which does.
	 */
	public static void Activate (String typeName, String sig, Object instance, Object[] parameterList)
	{
		Runtime.record ("activate " + typeName + " (" + sig + ") for " + instance.getClass ().getName () + " " + java.util.Arrays.toString (parameterList));
	}
}
