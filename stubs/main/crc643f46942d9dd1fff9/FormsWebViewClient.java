package crc643f46942d9dd1fff9;

/**
 * Stand-in for Xamarin.Forms' web view client: a plain WebViewClient with the constructors the
 * wrappers call.
 */
public class FormsWebViewClient extends android.webkit.WebViewClient {
	public FormsWebViewClient ()
	{
	}

	public FormsWebViewClient (WebViewRenderer renderer)
	{
	}
}
