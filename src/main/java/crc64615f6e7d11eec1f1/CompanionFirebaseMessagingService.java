/*
 * Java side of a managed Firebase messaging service: loading the class registers it with the Mono
 * runtime, and constructing it creates the managed peer. refList holds objects the runtime adds
 * until it clears them.
 */
package crc64615f6e7d11eec1f1;

public class CompanionFirebaseMessagingService
	extends com.google.firebase.messaging.FirebaseMessagingService
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Belteria.Companion.Droid.CompanionFirebaseMessagingService, Belteria.Companion.Droid", CompanionFirebaseMessagingService.class, __md_methods);
	}


	public CompanionFirebaseMessagingService ()
	{
		super ();
		// For a subclass this is false, so activation is skipped here.
		if (getClass () == CompanionFirebaseMessagingService.class) {
			mono.android.TypeManager.Activate ("Belteria.Companion.Droid.CompanionFirebaseMessagingService, Belteria.Companion.Droid", "", this, new java.lang.Object[] {  });
		}
	}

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
