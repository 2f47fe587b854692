/*
 * Forwards the settings listener's deactivate callback from Java into managed code. The static
 * initializer registers the class and its method table, and it runs at class initialization,
 * before any instance can call the native method. The constructor then links each new object to
 * its managed peer.
 */
package mono.com.russhwolf.settings;

public class SettingsListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.russhwolf.settings.SettingsListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// The table has one newline-terminated entry made of colon-separated fields: the native
		// method, its JNI signature, the handler lookup and the invoker type that resolves it.
		__md_methods = 
			"n_deactivate:()V:GetDeactivateHandler:Com.Russhwolf.Settings.ISettingsListenerInvoker, MultiplatformSettings.Android.Binding\n" +
			"";
		mono.android.Runtime.register ("Com.Russhwolf.Settings.ISettingsListenerImplementor, MultiplatformSettings.Android.Binding", SettingsListenerImplementor.class, __md_methods);
	}


	public SettingsListenerImplementor ()
	{
		super ();
		// Only an object of exactly this class is activated here, so a subclass that runs this
		// constructor first does not get a peer under this type name.
		if (getClass () == SettingsListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Russhwolf.Settings.ISettingsListenerImplementor, MultiplatformSettings.Android.Binding", "", this, new java.lang.Object[] {  });
	}


	public void deactivate ()
	{
		n_deactivate ();
	}

	private native void n_deactivate ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so an object that never receives a reference allocates
		// nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
