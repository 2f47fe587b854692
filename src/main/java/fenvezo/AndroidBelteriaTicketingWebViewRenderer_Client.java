/*
 * Routes a WebView's URL-loading decision to a managed WebViewClient. The static block binds
 * n_shouldOverrideUrlLoading, the constructor activates the managed peer, and each navigation
 * check calls through to it.
 */
package fenvezo;

public class AndroidBelteriaTicketingWebViewRenderer_Client
	extends android.webkit.WebViewClient
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed type and its native method bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_shouldOverrideUrlLoading:(Landroid/webkit/WebView;Ljava/lang/String;)Z:GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Ljava_lang_String_Handler\n" +
			"";
		mono.android.Runtime.register ("Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaTicketingWebViewRenderer+Client, Belteria.Common.Droid", AndroidBelteriaTicketingWebViewRenderer_Client.class, __md_methods);
	}


	public AndroidBelteriaTicketingWebViewRenderer_Client ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == AndroidBelteriaTicketingWebViewRenderer_Client.class) {
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaTicketingWebViewRenderer+Client, Belteria.Common.Droid", "", this, new java.lang.Object[] {  });
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading (android.webkit.WebView view, java.lang.String url)
	{
		// Under the WebViewClient contract, true means the host handles the URL and the WebView
		// does not load it, while false lets the WebView load it. The value is whatever the
		// managed handler returns.
		return n_shouldOverrideUrlLoading (view, url);
	}

	private native boolean n_shouldOverrideUrlLoading (android.webkit.WebView view, java.lang.String url);

	/**
	 * Created lazily on the first added reference; clearing leaves the list allocated for later
	 * adds.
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
