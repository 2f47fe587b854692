/*
 * Forwards SystemLocation updates from the Java location-provider listener interface into managed
 * code. The static initializer registers n_onUpdate and its handler before any instance exists,
 * and the constructor activates a managed peer for objects of exactly this class. onUpdate hands
 * each location straight to that peer, while refList keeps referenced objects alive until they are
 * cleared.
 */
package mono.net.belteria.common.util;

public class SystemLocationProvider_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.belteria.common.util.SystemLocationProvider.Listener
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onUpdate:(Lnet/belteria/common/util/SystemLocation;)V:GetOnUpdate_Lnet_belteria_common_util_SystemLocation_Handler:Net.Belteria.Common.Util.SystemLocationProvider/IListenerInvoker, Common.Android.Binding\n" +
			"";
		mono.android.Runtime.register ("Net.Belteria.Common.Util.SystemLocationProvider+IListenerImplementor, Common.Android.Binding", SystemLocationProvider_ListenerImplementor.class, __md_methods);
	}


	public SystemLocationProvider_ListenerImplementor ()
	{
		super ();
		// Subclasses skip this activation, so the peer created here always has this listener type.
		if (getClass () == SystemLocationProvider_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Belteria.Common.Util.SystemLocationProvider+IListenerImplementor, Common.Android.Binding", "", this, new java.lang.Object[] {  });
	}


	public void onUpdate (net.belteria.common.util.SystemLocation location)
	{
		n_onUpdate (location);
	}

	private native void n_onUpdate (net.belteria.common.util.SystemLocation location);

	private java.util.ArrayList refList;
	/**
	 * Creates the list on the first call only; each later call appends, duplicates included.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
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
