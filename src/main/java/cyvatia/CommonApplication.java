/*
 * Java side of the managed Application: it hands itself to MonoPackageManager as context on
 * construction and forwards onCreate to the native handler listed in __md_methods.
 */
package cyvatia;

public class CommonApplication
	extends android.app.Application
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"";
	}


	public CommonApplication ()
	{
		mono.MonoPackageManager.setContext (this);
	}


	@Override
	public void onCreate ()
	{
		// The Java side does not call super.onCreate; all work happens in the native call.
		n_onCreate ();
	}

	private native void n_onCreate ();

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
