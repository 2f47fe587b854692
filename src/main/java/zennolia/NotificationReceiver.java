/*
 * Broadcast receiver whose onReceive does nothing in Java except pass the context and intent to a
 * native method bound to managed code at class load. Its public no-argument constructor lets
 * Android create the receiver itself, and that constructor also activates the managed object.
 */
package zennolia;

public class NotificationReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		// Binds this Java class and its native callbacks to the managed counterpart
		mono.android.Runtime.register ("CiBo.Android.NotificationReceiver, CiBo.Android", NotificationReceiver.class, __md_methods);
	}


	/**
	 * Android creates receivers through a public no-argument constructor, so this is the path a
	 * delivered broadcast takes.
	 */
	public NotificationReceiver ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (this.getClass () == NotificationReceiver.class)
			mono.android.TypeManager.Activate ("CiBo.Android.NotificationReceiver, CiBo.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// The intent is passed as received; any check of action or extras belongs to the managed
		// handler.
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * Keeps objects added by the managed side reachable until they are cleared.
	 */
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
