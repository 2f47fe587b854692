/*
 * Supplies notifications for a service by handing both building steps to managed code. The caller
 * passes in a context and a Notification.Builder, plus the check-in data and ticket for the
 * check-in case. Each method hands these to its native counterpart and returns the Notification it
 * produces without changes. The static block binds both native methods, and the no-argument
 * constructor activates the managed object.
 */
package zennolia;

public class ServiceNotificationBuilder
	implements
		mono.android.IGCUserPeer,
		net.belteria.cibo.service.ServiceNotificationBuilder
{
	public static final String __md_methods;
	static {
		// Two entries, one per interface method. The Notification$Builder in each descriptor is
		// the JNI name of the nested Notification.Builder class, and the invoker type named last
		// hosts the managed handlers.
		__md_methods = 
			"n_buildServiceStartedNotification:(Landroid/content/Context;Landroid/app/Notification$Builder;)Landroid/app/Notification;:GetBuildServiceStartedNotification_Landroid_content_Context_Landroid_app_Notification_Builder_Handler:Net.Belteria.Cibo.Service.IServiceNotificationBuilderInvoker, CiBo.Android.Binding\n" +
			"n_buildUserCheckedInNotification:(Landroid/content/Context;Lnet/belteria/cibo/CheckInData;Lnet/belteria/cibo/Ticket;Landroid/app/Notification$Builder;)Landroid/app/Notification;:GetBuildUserCheckedInNotification_Landroid_content_Context_Lnet_belteria_cibo_CheckInData_Lnet_belteria_cibo_Ticket_Landroid_app_Notification_Builder_Handler:Net.Belteria.Cibo.Service.IServiceNotificationBuilderInvoker, CiBo.Android.Binding\n" +
			"";
		// Binds this Java class and its native callbacks to the managed counterpart
		mono.android.Runtime.register ("CiBo.Android.ServiceNotificationBuilder, CiBo.Android", ServiceNotificationBuilder.class, __md_methods);
	}


	public ServiceNotificationBuilder ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (this.getClass () == ServiceNotificationBuilder.class)
			mono.android.TypeManager.Activate ("CiBo.Android.ServiceNotificationBuilder, CiBo.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Called for the service-started notification. The builder comes from the caller and passes
	 * through this Java code untouched, so anything set on it before the call reaches the managed
	 * side.
	 */
	@Override
	public android.app.Notification buildServiceStartedNotification (android.content.Context context, android.app.Notification.Builder builder)
	{
		return n_buildServiceStartedNotification (context, builder);
	}

	private native android.app.Notification n_buildServiceStartedNotification (android.content.Context context, android.app.Notification.Builder builder);


	/**
	 * The arguments go in the order context, check-in data, ticket, builder, which is the order in
	 * the registered descriptor; the native method's result is returned as is.
	 */
	@Override
	public android.app.Notification buildUserCheckedInNotification (android.content.Context context, net.belteria.cibo.CheckInData checkInData, net.belteria.cibo.Ticket ticket, android.app.Notification.Builder builder)
	{
		return n_buildUserCheckedInNotification (context, checkInData, ticket, builder);
	}

	private native android.app.Notification n_buildUserCheckedInNotification (android.content.Context context, net.belteria.cibo.CheckInData checkInData, net.belteria.cibo.Ticket ticket, android.app.Notification.Builder builder);

	/**
	 * Created on the first add and later only cleared, so it keeps every added object reachable
	 * until monodroidClearReferences runs.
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
