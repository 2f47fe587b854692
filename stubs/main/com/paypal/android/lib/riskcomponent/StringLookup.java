package com.paypal.android.lib.riskcomponent;

/**
 * Stand-in for the risk component's string lookup, which keeps its strings out of the class file.
 * This stand-in holds none of them: its table is empty unless the host defines entries.
 */
public class StringLookup {
	private static final java.util.Map<String, String> table = new java.util.HashMap<String, String> ();

	public static synchronized void define (String key, String value)
	{
		table.put (key, value);
	}

	public String get (String key)
	{
		synchronized (StringLookup.class) {
			String value = table.get (key);
			if (value == null)
				throw new java.util.NoSuchElementException (key);
			return value;
		}
	}
}
