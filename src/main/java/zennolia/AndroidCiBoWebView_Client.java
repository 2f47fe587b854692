/*
 * Sends the web view's URL-loading decision to managed code. The static block registers one native
 * method, and shouldOverrideUrlLoading returns exactly what that native call answers, so the
 * managed side alone decides true or false. One constructor hands a renderer to the managed
 * constructor; the other activates with no arguments.
 */
package zennolia;

public class AndroidCiBoWebView_Client
	extends crc643f46942d9dd1fff9.FormsWebViewClient
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each entry ends with a newline and gives the native name, a JNI descriptor taking a
		// WebView and a WebResourceRequest and returning boolean, and then the managed handler
		// getter.
		__md_methods = 
			"n_shouldOverrideUrlLoading:(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z:GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Landroid_webkit_WebResourceRequest_Handler\n" +
			"";
		// Binds this Java class and its native callbacks to the managed counterpart
		mono.android.Runtime.register ("CiBo.Android.AndroidCiBoWebView+Client, CiBo.Android", AndroidCiBoWebView_Client.class, __md_methods);
	}


	/**
	 * The renderer goes only to the managed constructor, named by its renderer type in the
	 * signature string; the Java base is built with its no-argument constructor.
	 */
	public AndroidCiBoWebView_Client (crc643f46942d9dd1fff9.WebViewRenderer renderer)
	{
		super ();
		// Subclasses activate their own managed peer
		if (this.getClass () == AndroidCiBoWebView_Client.class)
			mono.android.TypeManager.Activate ("CiBo.Android.AndroidCiBoWebView+Client, CiBo.Android", "Xamarin.Forms.Platform.Android.WebViewRenderer, Xamarin.Forms.Platform.Android", this, new java.lang.Object[] { renderer });
	}

	public AndroidCiBoWebView_Client ()
	{
		super ();
		if (this.getClass () == AndroidCiBoWebView_Client.class)
			mono.android.TypeManager.Activate ("CiBo.Android.AndroidCiBoWebView+Client, CiBo.Android", "", this, new java.lang.Object[] {  });
	}

	@Override
	public boolean shouldOverrideUrlLoading (android.webkit.WebView view, android.webkit.WebResourceRequest request)
	{
		return n_shouldOverrideUrlLoading (view, request);
	}

	private native boolean n_shouldOverrideUrlLoading (android.webkit.WebView view, android.webkit.WebResourceRequest request);

	/**
	 * Holds objects added by the managed side so they stay reachable while this peer lives.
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
