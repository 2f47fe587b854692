/*
 * Java side of a managed widget configuration activity. Loading the class registers it with the
 * Mono runtime, and each constructor has TypeManager build the managed peer with the same
 * arguments. With no registered methods, no Java callback is forwarded. refList keeps
 * runtime-added objects referenced until monodroidClearReferences empties it.
 */
package crc64cfe0781b72cfcf5d;

public class CompanionDepartureWidgetConfigureActivity
	extends cyvatia.BelteriaActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Belteria.Companion.Droid.Widget.CompanionDepartureWidgetConfigureActivity, Belteria.Companion.Droid", CompanionDepartureWidgetConfigureActivity.class, __md_methods);
	}


	public CompanionDepartureWidgetConfigureActivity ()
	{
		super ();
		if (getClass () == CompanionDepartureWidgetConfigureActivity.class) {
			mono.android.TypeManager.Activate ("Belteria.Companion.Droid.Widget.CompanionDepartureWidgetConfigureActivity, Belteria.Companion.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	public CompanionDepartureWidgetConfigureActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == CompanionDepartureWidgetConfigureActivity.class) {
			// "System.Int32, mscorlib" gives the managed type of contentLayoutId, so the managed
			// constructor taking an int is chosen.
			mono.android.TypeManager.Activate ("Belteria.Companion.Droid.Widget.CompanionDepartureWidgetConfigureActivity, Belteria.Companion.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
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
		// A null list means nothing was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
}
