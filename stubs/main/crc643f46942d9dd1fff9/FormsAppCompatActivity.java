package crc643f46942d9dd1fff9;

/**
 * Stand-in for Xamarin.Forms' activity base (an AppCompatActivity in Xamarin.Forms.Platform.Android):
 * a plain Activity with the constructors the wrappers call; the content layout is the managed
 * side's concern.
 */
public class FormsAppCompatActivity extends android.app.Activity {
	public FormsAppCompatActivity ()
	{
	}

	/**
	 * The id is ignored here. AndroidX's AppCompatActivity(int) sets that layout as the content
	 * view during onCreate.
	 */
	public FormsAppCompatActivity (int contentLayoutId)
	{
	}
}
