/*
 * Lets managed code be passed to Kotlin APIs that expect a one-argument function. Kotlin calls
 * invoke, which hands the argument to the native n_invoke registered in the static block and
 * returns its result unchanged. Both argument and result are plain Objects, so primitive values
 * arrive boxed.
 */
package zennolia;

public class Controller_Function1Handler
	implements
		mono.android.IGCUserPeer,
		kotlin.jvm.functions.Function1,
		kotlin.Function
{
	public static final String __md_methods;
	static {
		// The invoker type named last comes from the Kotlin standard library binding, because
		// Function1 is a Kotlin interface.
		__md_methods = 
			"n_invoke:(Ljava/lang/Object;)Ljava/lang/Object;:GetInvoke_Ljava_lang_Object_Handler:Kotlin.Jvm.Functions.IFunction1Invoker, Xamarin.Kotlin.StdLib\n" +
			"";
		// Binds this Java class and its native callbacks to the managed counterpart
		mono.android.Runtime.register ("CiBo.Android.Controller+Function1Handler, CiBo.Android", Controller_Function1Handler.class, __md_methods);
	}


	public Controller_Function1Handler ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (this.getClass () == Controller_Function1Handler.class)
			mono.android.TypeManager.Activate ("CiBo.Android.Controller+Function1Handler, CiBo.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public java.lang.Object invoke (java.lang.Object argument)
	{
		return n_invoke (argument);
	}

	private native java.lang.Object n_invoke (java.lang.Object argument);

	/**
	 * Created on the first add; clearing empties it but keeps the list allocated.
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
