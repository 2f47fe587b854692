/*
 * Java-side peer for a managed web view renderer built on the shared WebViewRenderer base. It
 * overrides no methods natively, so __md_methods is empty. Each of the three constructors mirrors
 * a standard Android view constructor: it passes its arguments to the base class and, for an exact
 * instance of this class, activates the managed peer with the same arguments.
 */
package fenvezo;

public class AndroidBelteriaTicketingWebViewRenderer
	extends crc643f46942d9dd1fff9.WebViewRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed type with the Mono runtime.
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaTicketingWebViewRenderer, Belteria.Common.Droid", AndroidBelteriaTicketingWebViewRenderer.class, __md_methods);
	}


	public AndroidBelteriaTicketingWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// Subclasses activate their own managed peer.
		if (getClass () == AndroidBelteriaTicketingWebViewRenderer.class) {
			// The second string lists the managed parameter types, colon-separated, and must match
			// the argument array in order: Context, IAttributeSet and Int32 pair with context,
			// attrs and defStyle. The int is boxed to Integer in the array.
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaTicketingWebViewRenderer, Belteria.Common.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
		}
	}


	public AndroidBelteriaTicketingWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == AndroidBelteriaTicketingWebViewRenderer.class) {
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaTicketingWebViewRenderer, Belteria.Common.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
		}
	}


	public AndroidBelteriaTicketingWebViewRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == AndroidBelteriaTicketingWebViewRenderer.class) {
			// Passing a one-entry type list selects the managed constructor that takes only a
			// Context. Changing the arguments means updating the type list and the array together.
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaTicketingWebViewRenderer, Belteria.Common.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}

	/**
	 * Objects the runtime adds here stay reachable until monodroidClearReferences empties the
	 * list.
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
