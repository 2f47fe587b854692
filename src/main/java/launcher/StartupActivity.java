/*
 * Base startup activity, built directly on android.app.Activity, that hands onCreate to the
 * managed implementation through the native n_onCreate. braroro.StartupActivity extends it and
 * activates its own peer instead.
 */
package launcher;

public class StartupActivity
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds this Java type to its managed counterpart.
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("Belteria.Companion.Droid.StartupActivity, Belteria.Companion.Droid", StartupActivity.class, __md_methods);
	}


	public StartupActivity ()
	{
		super ();
		// Only activate the managed peer for this exact type.
		if (getClass () == StartupActivity.class) {
			mono.android.TypeManager.Activate ("Belteria.Companion.Droid.StartupActivity, Belteria.Companion.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		// This native call is the only step here; Activity.onCreate is not called from Java, so
		// any call to it must come from the managed implementation.
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
