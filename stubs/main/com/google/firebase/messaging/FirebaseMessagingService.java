package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging's service base: the served firebase-messaging AAR doesn't
 * resolve here (its Play services dependencies aren't served), and no message reaches it here.
 */
public class FirebaseMessagingService extends android.app.Service {
	/**
	 * The library's service also declares onMessageReceived and onNewToken; this stub has neither.
	 */
	@Override
	public android.os.IBinder onBind (android.content.Intent intent)
	{
		return null;
	}
}
