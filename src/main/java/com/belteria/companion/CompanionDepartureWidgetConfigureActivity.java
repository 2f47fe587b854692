/*
 * Bridges an Android activity to a managed .NET type through the Mono runtime. The static block
 * registers the native method table with the runtime, and each constructor asks TypeManager to
 * activate the matching managed instance. onCreate hands its bundle to a native method. Objects
 * passed to monodroidAddReference stay reachable from Java in a list until
 * monodroidClearReferences empties it.
 */
package com.belteria.companion;

public class CompanionDepartureWidgetConfigureActivity
	extends crc64cfe0781b72cfcf5d.CompanionDepartureWidgetConfigureActivity
	implements
		mono.android.IGCUserPeer
{
	public CompanionDepartureWidgetConfigureActivity ()
	{
		// A subclass fails this check, so constructing a subclass skips this activation.
		if (getClass () == CompanionDepartureWidgetConfigureActivity.class)
			mono.android.TypeManager.Activate ("PSCompanion.Droid.Widget.PSDepartureWidgetConfigureActivity, PSCompanion.Droid", "", this, new java.lang.Object[] {  });
	}

	static {
		mono.android.Runtime.register ("PSCompanion.Droid.Widget.PSDepartureWidgetConfigureActivity, PSCompanion.Droid", CompanionDepartureWidgetConfigureActivity.class, CompanionDepartureWidgetConfigureActivity.__md_methods);
	}

	public CompanionDepartureWidgetConfigureActivity (int p0)
	{
		super (p0);
		// Unlike the no-argument constructor, this passes the managed type of p0 and p0 itself, so
		// activation picks the int-taking managed constructor.
		if (getClass () == CompanionDepartureWidgetConfigureActivity.class)
			mono.android.TypeManager.Activate ("PSCompanion.Droid.Widget.PSDepartureWidgetConfigureActivity, PSCompanion.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}

	private native void n_onCreate (android.os.Bundle p0);

	@Override
	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is made on the first add, so clearing before any add does nothing.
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

	private java.util.ArrayList refList;
	/**
	 * Each entry is name, JNI signature and handler separated by colons, ending in a newline.
	 */
	public static final String __md_methods =
		"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
		"";
}
