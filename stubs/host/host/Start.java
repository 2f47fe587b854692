package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start: Android (Robolectric) starts the app from its manifest, with the Xamarin runtime's
 * stand-in loading it, and what the stand-in recorded is printed.
 */
public final class Start {
	private Start ()
	{
	}

	public static void main (String[] args)
	{
		Result result = new JUnitCore ().run (AppStart.class);
		result.getFailures ().forEach (failure -> System.err.println (failure.getTrace ()));
		System.exit (result.wasSuccessful () ? 0 : 1);
	}
}
