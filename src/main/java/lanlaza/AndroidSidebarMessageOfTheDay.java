/*
 * Activity with no Java overrides of its own: its registration string is empty, so lifecycle
 * callbacks run as inherited from CompanionActivity. Only construction and the reference list
 * reach the managed side.
 */
package lanlaza;

public class AndroidSidebarMessageOfTheDay
	extends crc64615f6e7d11eec1f1.CompanionActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds this Java type to its managed counterpart.
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Com.Belteria.Companion.Droid.Util.AndroidSidebarMessageOfTheDay, Belteria.Companion.Droid", AndroidSidebarMessageOfTheDay.class, __md_methods);
	}


	public AndroidSidebarMessageOfTheDay ()
	{
		super ();
		// Only activate the managed peer for this exact type.
		if (getClass () == AndroidSidebarMessageOfTheDay.class) {
			mono.android.TypeManager.Activate ("Com.Belteria.Companion.Droid.Util.AndroidSidebarMessageOfTheDay, Belteria.Companion.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * As in the no-argument constructor, an instance of a subclass skips activation here so that
	 * the subclass constructor can activate the peer of its own managed type. The int goes both to
	 * the superclass and, boxed, to the managed constructor.
	 */
	public AndroidSidebarMessageOfTheDay (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == AndroidSidebarMessageOfTheDay.class) {
			mono.android.TypeManager.Activate ("Com.Belteria.Companion.Droid.Util.AndroidSidebarMessageOfTheDay, Belteria.Companion.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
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
