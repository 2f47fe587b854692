/*
 * Java side of a managed activity. Loading the class registers it with the Mono runtime under the
 * managed type name, and each constructor asks TypeManager to create the matching managed object
 * with the same arguments. The empty method list routes no Java callbacks to managed code.
 */
package crc64615f6e7d11eec1f1;

public class CompanionActivity
	extends cyvatia.BelteriaActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Belteria.Companion.Droid.CompanionActivity, Belteria.Companion.Droid", CompanionActivity.class, __md_methods);
	}


	public CompanionActivity ()
	{
		super ();
		// Activation only runs when this exact class is instantiated; for a subclass the check is
		// false.
		if (getClass () == CompanionActivity.class) {
			mono.android.TypeManager.Activate ("Belteria.Companion.Droid.CompanionActivity, Belteria.Companion.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	public CompanionActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == CompanionActivity.class) {
			mono.android.TypeManager.Activate ("Belteria.Companion.Droid.CompanionActivity, Belteria.Companion.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
		}
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add, so clearing before any add does nothing.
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
