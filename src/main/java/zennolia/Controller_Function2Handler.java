/*
 * Lets managed code stand in for a two-argument Kotlin function. invoke hands both arguments, in
 * order, to the native n_invoke bound in the static block and returns whatever comes back.
 * Arguments and result are untyped Objects, so primitives travel boxed.
 */
package zennolia;

public class Controller_Function2Handler
	implements
		mono.android.IGCUserPeer,
		kotlin.jvm.functions.Function2,
		kotlin.Function
{
	public static final String __md_methods;
	static {
		// The descriptor takes two Objects and returns an Object, matching the erased form of
		// Function2.invoke that Kotlin callers use.
		__md_methods = 
			"n_invoke:(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;:GetInvoke_Ljava_lang_Object_Ljava_lang_Object_Handler:Kotlin.Jvm.Functions.IFunction2Invoker, Xamarin.Kotlin.StdLib\n" +
			"";
		// Binds this Java class and its native callbacks to the managed counterpart
		mono.android.Runtime.register ("CiBo.Android.Controller+Function2Handler, CiBo.Android", Controller_Function2Handler.class, __md_methods);
	}


	public Controller_Function2Handler ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (this.getClass () == Controller_Function2Handler.class)
			mono.android.TypeManager.Activate ("CiBo.Android.Controller+Function2Handler, CiBo.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public java.lang.Object invoke (java.lang.Object first, java.lang.Object second)
	{
		return n_invoke (first, second);
	}

	private native java.lang.Object n_invoke (java.lang.Object first, java.lang.Object second);

	/**
	 * Created on the first add and only cleared afterwards, so it keeps added objects reachable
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
