/*
 * Activity layered on launcher.StartupActivity that registers onCreate again under a different
 * managed type and forwards it to its own native n_onCreate.
 */
package braroro;

public class StartupActivity
	extends launcher.StartupActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds this Java type to its managed counterpart.
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("PSCompanion.Droid.StartupActivity, PSCompanion.Droid", StartupActivity.class, __md_methods);
	}


	public StartupActivity ()
	{
		super ();
		// Only activate the managed peer for this exact type.
		if (getClass () == StartupActivity.class) {
			mono.android.TypeManager.Activate ("PSCompanion.Droid.StartupActivity, PSCompanion.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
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
