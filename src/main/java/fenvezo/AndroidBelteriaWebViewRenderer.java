/*
 * Java-side peer for a managed web view renderer on the shared WebViewRenderer base. It overrides
 * no methods natively, so __md_methods is empty. Its constructors follow the three standard
 * Android view forms. Each passes its arguments to the base class and, for an exact instance of
 * this class, activates the managed peer with the same arguments. References the runtime adds are
 * kept in refList until cleared.
 */
package fenvezo;

public class AndroidBelteriaWebViewRenderer
	extends crc643f46942d9dd1fff9.WebViewRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed type with the Mono runtime.
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaWebViewRenderer, Belteria.Common.Droid", AndroidBelteriaWebViewRenderer.class, __md_methods);
	}


	public AndroidBelteriaWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// Subclasses activate their own managed peer.
		if (getClass () == AndroidBelteriaWebViewRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaWebViewRenderer, Belteria.Common.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
		}
	}


	public AndroidBelteriaWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == AndroidBelteriaWebViewRenderer.class) {
			// Without defStyle, the type list names only Context and IAttributeSet, so the
			// two-parameter managed constructor is chosen.
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaWebViewRenderer, Belteria.Common.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public AndroidBelteriaWebViewRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == AndroidBelteriaWebViewRenderer.class) {
			// The single type entry lines up with the one-element argument array.
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaWebViewRenderer, Belteria.Common.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}

	/**
	 * Created lazily on the first add, so a peer that never gets a reference never allocates it.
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
