/*
 * Java peer for a managed web view renderer subclass. Loading the class registers it with the Mono
 * runtime using an empty method table. Each of the three constructors first builds the Java base
 * with the same arguments, then activates the managed object through a matching managed signature.
 * The reference list is touched only by monodroidAddReference and monodroidClearReferences.
 */
package zennolia;

public class AndroidCiBoWebView
	extends crc643f46942d9dd1fff9.WebViewRenderer
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// An empty table means this class forwards no Java methods to managed handlers.
		__md_methods = 
			"";
		// Binds this Java class to its managed counterpart
		mono.android.Runtime.register ("CiBo.Android.AndroidCiBoWebView, CiBo.Android", AndroidCiBoWebView.class, __md_methods);
	}


	public AndroidCiBoWebView (android.content.Context context)
	{
		super (context);
		// Subclasses activate their own managed peer
		if (this.getClass () == AndroidCiBoWebView.class)
			mono.android.TypeManager.Activate ("CiBo.Android.AndroidCiBoWebView, CiBo.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public AndroidCiBoWebView (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The signature string holds one managed parameter type per argument, joined by colons, so
		// Activate can choose the managed constructor that takes a context and an attribute set.
		if (this.getClass () == AndroidCiBoWebView.class)
			mono.android.TypeManager.Activate ("CiBo.Android.AndroidCiBoWebView, CiBo.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public AndroidCiBoWebView (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// Three types cover the context, the attributes and the style; defStyle is an int, so it
		// travels boxed in the Object array.
		if (this.getClass () == AndroidCiBoWebView.class)
			mono.android.TypeManager.Activate ("CiBo.Android.AndroidCiBoWebView, CiBo.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}

	/**
	 * Created on the first add and later only cleared, so duplicates and nulls are kept and an
	 * emptied list stays allocated.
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
