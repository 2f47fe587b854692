/*
 * Messaging service that overrides no Java callbacks, so its registration string lists no methods
 * and all Java-side behaviour comes from CompanionFirebaseMessagingService. The constructor
 * activates the managed peer, and refList keeps references that the managed side adds.
 */
package braroro;

public class PSFirebaseMessagingService
	extends crc64615f6e7d11eec1f1.CompanionFirebaseMessagingService
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Binds this Java type to its managed counterpart.
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("PSCompanion.Droid.PSFirebaseMessagingService, PSCompanion.Droid", PSFirebaseMessagingService.class, __md_methods);
	}


	public PSFirebaseMessagingService ()
	{
		super ();
		// Only activate the managed peer for this exact type.
		if (getClass () == PSFirebaseMessagingService.class) {
			mono.android.TypeManager.Activate ("PSCompanion.Droid.PSFirebaseMessagingService, PSCompanion.Droid", "", this, new java.lang.Object[] {  });
		}
	}

	/**
	 * Created on the first add, so clearing before any add does nothing.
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
