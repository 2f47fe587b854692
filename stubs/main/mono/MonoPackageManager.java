package mono;

/**
 * Stand-in for the Xamarin.Android runtime's loader. The runtime loads the app from a content
 * provider that Android attaches before the application's onCreate; Robolectric attaches no
 * providers, so this stand-in loads when the application hands over its context, which is also
 * before its onCreate. Loading registers the application types, as the runtime does.
 */
public class MonoPackageManager {
	static android.content.Context context;

	public static synchronized void setContext (android.content.Context context)
	{
		// The application and each of its wrapper bases hand over the same context: load once.
		if (MonoPackageManager.context == context)
			return;
		MonoPackageManager.context = context;
		LoadApplication ();
	}

	static void LoadApplication ()
	{
		mono.android.Runtime.record ("load " + context.getClass ().getName ());
		mono.android.app.ApplicationRegistration.registerApplications ();
	}
}
