/*
 * Forms activity whose only Java override is onActivityResult. That callback is forwarded, with
 * its request code, result code and Intent, to a native method implemented on the managed side.
 * The constructors activate the managed peer, and refList holds references that the managed side
 * adds.
 */
package cyvatia;

public class BelteriaActivity
	extends crc643f46942d9dd1fff9.FormsAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds this Java type to its managed counterpart.
	static {
		__md_methods = 
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Com.Belteria.Common.Droid.BelteriaActivity, Belteria.Common.Droid", BelteriaActivity.class, __md_methods);
	}


	public BelteriaActivity ()
	{
		super ();
		// Only activate the managed peer for this exact type.
		if (getClass () == BelteriaActivity.class) {
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.BelteriaActivity, Belteria.Common.Droid", "", this, new java.lang.Object[] {  });
		}
	}


	public BelteriaActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == BelteriaActivity.class) {
			// The type string "System.Int32, mscorlib" selects the managed constructor that takes
			// one int, and the layout id is boxed into the argument array.
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.BelteriaActivity, Belteria.Common.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	@Override
	public void onActivityResult (int requestCode, int resultCode, android.content.Intent data)
	{
		n_onActivityResult (requestCode, resultCode, data);
	}

	private native void n_onActivityResult (int requestCode, int resultCode, android.content.Intent data);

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
