/*
 * Acts as the delegate of a check-in and check-out controller and hands each event it receives to
 * a managed object. Static initialisation registers eight native callbacks, one for each delegate
 * method. Each overridden method only calls its native twin with the same arguments, so all
 * handling, and any error raised while handling, happens on the managed side. Either constructor
 * activates the managed object when the instance is exactly this class.
 */
package zennolia;

public class Controller
	implements
		mono.android.IGCUserPeer,
		net.belteria.cibo.Controller.Delegate
{
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives the native method name, its JNI descriptor, the
		// managed handler getter and, because these are interface methods, the invoker type that
		// hosts the handler. A native method with no entry here would have no registered
		// implementation when called.
		__md_methods = 
			"n_onCheckInFailed:(Lnet/belteria/cibo/Error;)V:GetOnCheckInFailed_Lnet_belteria_cibo_Error_Handler:Net.Belteria.Cibo.IControllerDelegateInvoker, CiBo.Android.Binding\n" +
			"n_onCheckOutFailed:(Lnet/belteria/cibo/Error;)V:GetOnCheckOutFailed_Lnet_belteria_cibo_Error_Handler:Net.Belteria.Cibo.IControllerDelegateInvoker, CiBo.Android.Binding\n" +
			"n_onDidCheckIn:(Lnet/belteria/cibo/CheckInData;Lnet/belteria/cibo/Ticket;)V:GetOnDidCheckIn_Lnet_belteria_cibo_CheckInData_Lnet_belteria_cibo_Ticket_Handler:Net.Belteria.Cibo.IControllerDelegateInvoker, CiBo.Android.Binding\n" +
			"n_onDidCheckOut:(Lnet/belteria/cibo/CheckOutData;Lnet/belteria/cibo/CheckInData;)V:GetOnDidCheckOut_Lnet_belteria_cibo_CheckOutData_Lnet_belteria_cibo_CheckInData_Handler:Net.Belteria.Cibo.IControllerDelegateInvoker, CiBo.Android.Binding\n" +
			"n_onDidLogin:()V:GetOnDidLoginHandler:Net.Belteria.Cibo.IControllerDelegateInvoker, CiBo.Android.Binding\n" +
			"n_onDidLogout:()V:GetOnDidLogoutHandler:Net.Belteria.Cibo.IControllerDelegateInvoker, CiBo.Android.Binding\n" +
			"n_onDisplayNotification:(Lnet/belteria/cibo/Notification;)V:GetOnDisplayNotification_Lnet_belteria_cibo_Notification_Handler:Net.Belteria.Cibo.IControllerDelegateInvoker, CiBo.Android.Binding\n" +
			"n_onLoginFailed:(Lnet/belteria/cibo/Error;)V:GetOnLoginFailed_Lnet_belteria_cibo_Error_Handler:Net.Belteria.Cibo.IControllerDelegateInvoker, CiBo.Android.Binding\n" +
			"";
		// Binds this Java class and its native callbacks to the managed counterpart
		mono.android.Runtime.register ("CiBo.Android.Controller, CiBo.Android", Controller.class, __md_methods);
	}


	public Controller ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (this.getClass () == Controller.class)
			mono.android.TypeManager.Activate ("CiBo.Android.Controller, CiBo.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The three strings go to the managed constructor whose signature lists System.String three
	 * times. The Java base is Object, so super gets no arguments.
	 */
	public Controller (java.lang.String first, java.lang.String second, java.lang.String third)
	{
		super ();
		if (this.getClass () == Controller.class)
			mono.android.TypeManager.Activate ("CiBo.Android.Controller, CiBo.Android", "System.String, mscorlib:System.String, mscorlib:System.String, mscorlib", this, new java.lang.Object[] { first, second, third });
	}


	/**
	 * The failure callbacks for check-in, check-out and login each pass only the error object.
	 */
	@Override
	public void onCheckInFailed (net.belteria.cibo.Error error)
	{
		n_onCheckInFailed (error);
	}

	private native void n_onCheckInFailed (net.belteria.cibo.Error error);


	@Override
	public void onCheckOutFailed (net.belteria.cibo.Error error)
	{
		n_onCheckOutFailed (error);
	}

	private native void n_onCheckOutFailed (net.belteria.cibo.Error error);


	/**
	 * A successful check-in delivers the check-in data and then the ticket, the same order as the
	 * descriptor registered for n_onDidCheckIn.
	 */
	@Override
	public void onDidCheckIn (net.belteria.cibo.CheckInData checkInData, net.belteria.cibo.Ticket ticket)
	{
		n_onDidCheckIn (checkInData, ticket);
	}

	private native void n_onDidCheckIn (net.belteria.cibo.CheckInData checkInData, net.belteria.cibo.Ticket ticket);


	/**
	 * Check-out passes the check-out data first and the earlier check-in data second, the order
	 * the registered descriptor expects.
	 */
	@Override
	public void onDidCheckOut (net.belteria.cibo.CheckOutData checkOutData, net.belteria.cibo.CheckInData checkInData)
	{
		n_onDidCheckOut (checkOutData, checkInData);
	}

	private native void n_onDidCheckOut (net.belteria.cibo.CheckOutData checkOutData, net.belteria.cibo.CheckInData checkInData);


	/**
	 * Login and logout carry no data, so their descriptors are ()V.
	 */
	@Override
	public void onDidLogin ()
	{
		n_onDidLogin ();
	}

	private native void n_onDidLogin ();


	@Override
	public void onDidLogout ()
	{
		n_onDidLogout ();
	}

	private native void n_onDidLogout ();


	/**
	 * The notification object is passed on as received; the managed handler decides what to show.
	 */
	@Override
	public void onDisplayNotification (net.belteria.cibo.Notification notification)
	{
		n_onDisplayNotification (notification);
	}

	private native void n_onDisplayNotification (net.belteria.cibo.Notification notification);


	@Override
	public void onLoginFailed (net.belteria.cibo.Error error)
	{
		n_onLoginFailed (error);
	}

	private native void n_onLoginFailed (net.belteria.cibo.Error error);

	/**
	 * Created on the first add and afterwards only cleared, so it keeps every object added,
	 * duplicates included, until monodroidClearReferences runs.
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
