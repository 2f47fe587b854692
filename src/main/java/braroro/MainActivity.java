/*
 * Activity whose creation callback runs in a managed implementation. The static block registers
 * the one native method. Each constructor activates the managed peer, and onCreate forwards its
 * Bundle to n_onCreate. The refList methods hold Java references on behalf of the managed side
 * until they are cleared.
 */
package braroro;

public class MainActivity
	extends crc64615f6e7d11eec1f1.CompanionActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds this Java type to its managed counterpart.
	static {
		// Each entry gives the native method name, its JNI signature and a handler name, and ends
		// with a newline; the only entry is n_onCreate, which takes a Bundle and returns void.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("PSCompanion.Droid.MainActivity, PSCompanion.Droid", MainActivity.class, __md_methods);
	}


	public MainActivity ()
	{
		super ();
		// Only activate the managed peer for this exact type.
		if (getClass () == MainActivity.class) {
			mono.android.TypeManager.Activate ("PSCompanion.Droid.MainActivity, PSCompanion.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	public MainActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == MainActivity.class) {
			mono.android.TypeManager.Activate ("PSCompanion.Droid.MainActivity, PSCompanion.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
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
