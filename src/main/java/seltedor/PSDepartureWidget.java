/*
 * Gives a managed type a Java peer that inherits from the departure widget base. Loading the class
 * registers the type with the Mono runtime, the no-argument constructor creates the managed
 * object, and the reference list keeps objects that the managed side attaches reachable from Java.
 */
package seltedor;

public class PSDepartureWidget
	extends crc64cfe0781b72cfcf5d.CompanionDepartureWidget
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Empty, so this class sends no Java methods to managed handlers.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Binds this Java class to its managed counterpart
		mono.android.Runtime.register ("PSCompanion.Droid.Widget.PSDepartureWidget, PSCompanion.Droid", PSDepartureWidget.class, __md_methods);
	}


	public PSDepartureWidget ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (this.getClass () == PSDepartureWidget.class)
			mono.android.TypeManager.Activate ("PSCompanion.Droid.Widget.PSDepartureWidget, PSCompanion.Droid", "", this, new java.lang.Object[] {  });
	}

	/**
	 * Created on the first add, and later only cleared, so it stays allocated after being emptied.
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
