/*
 * Carries barometer Data updates across from Java to a managed listener through the native
 * n_onUpdate. The static initializer registers the method table, so the native binding exists
 * before any constructor or callback runs. Each constructed object is paired with a managed peer,
 * and held references stay alive in refList until the peer clears them.
 */
package mono.net.belteria.common.util;

public class Barometer_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.belteria.common.util.Barometer.Listener
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onUpdate:(Lnet/belteria/common/util/Barometer$Data;)V:GetOnUpdate_Lnet_belteria_common_util_Barometer_Data_Handler:Net.Belteria.Common.Util.Barometer/IListenerInvoker, Common.Android.Binding\n" +
			"";
		mono.android.Runtime.register ("Net.Belteria.Common.Util.Barometer+IListenerImplementor, Common.Android.Binding", Barometer_ListenerImplementor.class, __md_methods);
	}


	public Barometer_ListenerImplementor ()
	{
		super ();
		// The exact-class test keeps a subclass from also being activated as this listener type.
		if (getClass () == Barometer_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Belteria.Common.Util.Barometer+IListenerImplementor, Common.Android.Binding", "", this, new java.lang.Object[] {  });
	}


	public void onUpdate (net.belteria.common.util.Barometer.Data data)
	{
		n_onUpdate (data);
	}

	private native void n_onUpdate (net.belteria.common.util.Barometer.Data data);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Drops every held reference; if nothing was ever added, the list is still null and
		// nothing happens.
		if (refList != null)
			refList.clear ();
	}
}
