/*
 * Java-side peer for a managed camera view renderer built on the ViewRenderer_2 base. It overrides
 * no methods natively, so __md_methods is empty. Each of the three standard Android view
 * constructors passes its arguments to the base class and, for an exact instance of this class,
 * activates the managed peer with the same arguments. refList keeps runtime-added references
 * reachable until cleared.
 */
package fenvezo;

public class AndroidCameraViewRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed type with the Mono runtime.
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Com.Belteria.Common.Droid.ViewRenderers.AndroidCameraViewRenderer, Belteria.Common.Droid", AndroidCameraViewRenderer.class, __md_methods);
	}


	public AndroidCameraViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// Subclasses activate their own managed peer.
		if (getClass () == AndroidCameraViewRenderer.class) {
			// The colon-separated type list pairs Context, IAttributeSet and Int32 with context,
			// attrs and the boxed defStyle, in that order.
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.ViewRenderers.AndroidCameraViewRenderer, Belteria.Common.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
		}
	}


	public AndroidCameraViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == AndroidCameraViewRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.ViewRenderers.AndroidCameraViewRenderer, Belteria.Common.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public AndroidCameraViewRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == AndroidCameraViewRenderer.class) {
			// A one-entry type list selects the managed constructor that takes only a Context.
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.ViewRenderers.AndroidCameraViewRenderer, Belteria.Common.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}

	/**
	 * Lazily created; monodroidClearReferences empties it without releasing the list itself.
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
