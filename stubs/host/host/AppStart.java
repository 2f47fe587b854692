package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the application from the manifest (created before this runs),
 * then the launcher activity, created and resumed; then the managed app's part (ManagedApp). Prints
 * what the runtime stand-in recorded.
 */
@RunWith (RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start () throws Exception
	{
		Activity launched = launch ();
		mono.android.Runtime.record ("resumed " + launched.getClass ().getName ());
		ManagedApp.checkInAndOut (RuntimeEnvironment.getApplication ());
		for (String line : mono.android.Runtime.log)
			System.out.println (line);
	}

	/** Creates and resumes the activity the manifest names as the launcher. */
	public static Activity launch () throws ClassNotFoundException
	{
		Application app = RuntimeEnvironment.getApplication ();
		Intent launch = app.getPackageManager ().getLaunchIntentForPackage (app.getPackageName ());
		Class<? extends Activity> activity = Class.forName (launch.getComponent ().getClassName ()).asSubclass (Activity.class);
		return Robolectric.buildActivity (activity, launch).setup ().get ();
	}
}
