/*
 * Java side of a managed app widget provider: class loading registers the managed type with the
 * Mono runtime, and the constructor activates the managed peer.
 */
package crc64cfe0781b72cfcf5d;

public class CompanionDepartureWidget
	extends android.appwidget.AppWidgetProvider
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Belteria.Companion.Droid.Widget.CompanionDepartureWidget, Belteria.Companion.Droid", CompanionDepartureWidget.class, __md_methods);
	}


	public CompanionDepartureWidget ()
	{
		super ();
		// Only an instance of exactly this class is activated here.
		if (getClass () == CompanionDepartureWidget.class) {
			mono.android.TypeManager.Activate ("Belteria.Companion.Droid.Widget.CompanionDepartureWidget, Belteria.Companion.Droid", "", this, new java.lang.Object[] {  });
		}
	}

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
