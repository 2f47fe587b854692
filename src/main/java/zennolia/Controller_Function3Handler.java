/*
 * Lets managed code stand in for a three-argument Kotlin function. invoke passes first, second and
 * third, in that order, to the native n_invoke registered at class load and returns its result as
 * given. All values are untyped Objects, so primitives arrive boxed.
 */
package zennolia;

public class Controller_Function3Handler
	implements
		mono.android.IGCUserPeer,
		kotlin.jvm.functions.Function3,
		kotlin.Function
{
	public static final String __md_methods;
	static {
		// The descriptor takes three Objects and returns an Object, the erased form of
		// Function3.invoke; the Kotlin standard library binding supplies the invoker.
		__md_methods = 
			"n_invoke:(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;:GetInvoke_Ljava_lang_Object_Ljava_lang_Object_Ljava_lang_Object_Handler:Kotlin.Jvm.Functions.IFunction3Invoker, Xamarin.Kotlin.StdLib\n" +
			"";
		// Binds this Java class and its native callbacks to the managed counterpart
		mono.android.Runtime.register ("CiBo.Android.Controller+Function3Handler, CiBo.Android", Controller_Function3Handler.class, __md_methods);
	}


	public Controller_Function3Handler ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (this.getClass () == Controller_Function3Handler.class)
			mono.android.TypeManager.Activate ("CiBo.Android.Controller+Function3Handler, CiBo.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public java.lang.Object invoke (java.lang.Object first, java.lang.Object second, java.lang.Object third)
	{
		return n_invoke (first, second, third);
	}

	private native java.lang.Object n_invoke (java.lang.Object first, java.lang.Object second, java.lang.Object third);

	/**
	 * Created on the first add and afterwards only cleared, so an emptied list stays allocated and
	 * duplicates are kept.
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
