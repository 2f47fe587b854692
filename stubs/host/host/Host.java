package host;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the managed (C#) side of the app, which can't be had here: the n_* calls of the
 * Java callable wrappers reach it through the shadows in Shadows, and it records each of them with
 * the runtime stand-in. Where Android demands the base call, it makes it, as the managed override
 * would.
 */
public final class Host {
	private Host ()
	{
	}

	public static Object forward (Class<?> peer, String method, Object... args)
	{
		mono.android.Runtime.record ("call " + mono.android.Runtime.typeOf (peer) + " " + method + " " + java.util.Arrays.toString (args));
		return null;
	}

	static void onCreate (Activity activity, Class<?> peer, Bundle savedInstanceState)
	{
		forward (peer, "n_onCreate", savedInstanceState);
		reflector (ActivityBase.class, activity).onCreate (savedInstanceState);
	}

	@ForType (Activity.class)
	interface ActivityBase {
		@Direct
		void onCreate (Bundle savedInstanceState);
	}
}
