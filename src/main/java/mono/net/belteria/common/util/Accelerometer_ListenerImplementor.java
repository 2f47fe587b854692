/*
 * Delivers accelerometer Data updates from the Java listener interface to a managed implementation
 * through the native n_onUpdate. Registration happens when the class is initialized, which is what
 * binds n_onUpdate before any instance exists. The constructor then creates the managed peer, and
 * the reference list keeps objects reachable for as long as that peer asks.
 */
package mono.net.belteria.common.util;

public class Accelerometer_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.belteria.common.util.Accelerometer.Listener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// There is a single entry: the native name, a JNI signature that takes one
		// Accelerometer$Data and returns void, the handler getter, and the invoker type.
		__md_methods = 
			"n_onUpdate:(Lnet/belteria/common/util/Accelerometer$Data;)V:GetOnUpdate_Lnet_belteria_common_util_Accelerometer_Data_Handler:Net.Belteria.Common.Util.Accelerometer/IListenerInvoker, Common.Android.Binding\n" +
			"";
		mono.android.Runtime.register ("Net.Belteria.Common.Util.Accelerometer+IListenerImplementor, Common.Android.Binding", Accelerometer_ListenerImplementor.class, __md_methods);
	}


	public Accelerometer_ListenerImplementor ()
	{
		super ();
		// Skipped for subclasses, which are left to activate under their own type.
		if (getClass () == Accelerometer_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Belteria.Common.Util.Accelerometer+IListenerImplementor, Common.Android.Binding", "", this, new java.lang.Object[] {  });
	}


	public void onUpdate (net.belteria.common.util.Accelerometer.Data data)
	{
		n_onUpdate (data);
	}

	private native void n_onUpdate (net.belteria.common.util.Accelerometer.Data data);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy allocation; the list holds duplicates as added, since it is a plain list.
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
