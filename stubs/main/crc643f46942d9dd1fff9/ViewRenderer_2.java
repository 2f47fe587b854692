package crc643f46942d9dd1fff9;

/**
 * Stand-in for Xamarin.Forms' generic view renderer: a plain view group with the three View
 * constructors the wrappers call.
 */
public class ViewRenderer_2 extends android.widget.FrameLayout {
	public ViewRenderer_2 (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
	}

	public ViewRenderer_2 (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public ViewRenderer_2 (android.content.Context context)
	{
		super (context);
	}
}
