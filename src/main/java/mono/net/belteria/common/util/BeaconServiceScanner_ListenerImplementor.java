/*
 * Passes the result set of a beacon service scan from Java to a managed listener. The class
 * registers its native method table when it is initialized, and each object built as exactly this
 * class is activated with a managed peer. Callbacks then go through the native n_onScanFinished,
 * and refList keeps objects reachable for the peer.
 */
package mono.net.belteria.common.util;

public class BeaconServiceScanner_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.belteria.common.util.BeaconServiceScanner.Listener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// The single entry binds n_onScanFinished with a signature taking one java.util.Set and
		// returning void.
		__md_methods = 
			"n_onScanFinished:(Ljava/util/Set;)V:GetOnScanFinished_Ljava_util_Set_Handler:Net.Belteria.Common.Util.BeaconServiceScanner/IListenerInvoker, Common.Android.Binding\n" +
			"";
		mono.android.Runtime.register ("Net.Belteria.Common.Util.BeaconServiceScanner+IListenerImplementor, Common.Android.Binding", BeaconServiceScanner_ListenerImplementor.class, __md_methods);
	}


	public BeaconServiceScanner_ListenerImplementor ()
	{
		super ();
		if (getClass () == BeaconServiceScanner_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Belteria.Common.Util.BeaconServiceScanner+IListenerImplementor, Common.Android.Binding", "", this, new java.lang.Object[] {  });
	}


	public void onScanFinished (java.util.Set set)
	{
		n_onScanFinished (set);
	}

	private native void n_onScanFinished (java.util.Set set);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// A no-op until monodroidAddReference has created the list.
		if (refList != null)
			refList.clear ();
	}
}
