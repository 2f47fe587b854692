/*
 * Delivers tracking Event updates from the Java controller listener interface to a managed
 * implementation. Registration at class initialization binds the native n_onUpdate. Construction
 * then activates the matching managed peer, after which each onUpdate call passes its event
 * through unchanged. The reference list holds Java objects on the peer's behalf.
 */
package mono.net.belteria.tracking;

public class Controller_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		net.belteria.tracking.Controller.Listener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// The entry's signature takes one tracking Event and returns void, and its invoker type
		// supplies the managed handler.
		__md_methods = 
			"n_onUpdate:(Lnet/belteria/tracking/Event;)V:GetOnUpdate_Lnet_belteria_tracking_Event_Handler:Net.Belteria.Tracking.IControllerListenerInvoker, Tracking.Android.Binding\n" +
			"";
		mono.android.Runtime.register ("Net.Belteria.Tracking.IControllerListenerImplementor, Tracking.Android.Binding", Controller_ListenerImplementor.class, __md_methods);
	}


	public Controller_ListenerImplementor ()
	{
		super ();
		if (getClass () == Controller_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Belteria.Tracking.IControllerListenerImplementor, Tracking.Android.Binding", "", this, new java.lang.Object[] {  });
	}


	public void onUpdate (net.belteria.tracking.Event event)
	{
		n_onUpdate (event);
	}

	private native void n_onUpdate (net.belteria.tracking.Event event);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Releases the held objects for collection, unless something else still refers to them.
		if (refList != null)
			refList.clear ();
	}
}
