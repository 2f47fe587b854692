/*
 * Relays a finished beacon scan, meaning the scanner plus the list it produced, from Java to a
 * managed listener. Class initialization registers the one native method, the constructor attaches
 * a managed peer to each object, and onScanFinished forwards to that peer. refList holds Java
 * objects on the peer's behalf until it clears them.
 */
package mono.net.belteria.common.util;

public class BeaconScanner_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.belteria.common.util.BeaconScanner.Listener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature takes a BeaconScanner and a java.util.List and returns void, matching
		// onScanFinished below.
		__md_methods = 
			"n_onScanFinished:(Lnet/belteria/common/util/BeaconScanner;Ljava/util/List;)V:GetOnScanFinished_Lnet_belteria_common_util_BeaconScanner_Ljava_util_List_Handler:Net.Belteria.Common.Util.BeaconScanner/IListenerInvoker, Common.Android.Binding\n" +
			"";
		mono.android.Runtime.register ("Net.Belteria.Common.Util.BeaconScanner+IListenerImplementor, Common.Android.Binding", BeaconScanner_ListenerImplementor.class, __md_methods);
	}


	public BeaconScanner_ListenerImplementor ()
	{
		super ();
		if (getClass () == BeaconScanner_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Belteria.Common.Util.BeaconScanner+IListenerImplementor, Common.Android.Binding", "", this, new java.lang.Object[] {  });
	}


	public void onScanFinished (net.belteria.common.util.BeaconScanner scanner, java.util.List list)
	{
		// Both arguments reach the managed side as given, with no copying or checks here.
		n_onScanFinished (scanner, list);
	}

	private native void n_onScanFinished (net.belteria.common.util.BeaconScanner scanner, java.util.List list);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing keeps the list object, so later additions reuse it.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
