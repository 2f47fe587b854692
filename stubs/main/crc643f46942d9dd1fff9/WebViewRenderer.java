package crc643f46942d9dd1fff9;

/**
 * Stand-in for Xamarin.Forms' web view renderer, with the three View constructors the wrappers call.
 */
public class WebViewRenderer extends ViewRenderer_2 {
	public WebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
	}

	public WebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public WebViewRenderer (android.content.Context context)
	{
		super (context);
	}
}
