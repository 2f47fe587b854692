/*
 * Exposes a managed two-argument callback to Kotlin code as a Function2. The static block binds
 * n_invoke to its managed handler, the constructor creates the managed peer, and invoke passes
 * both arguments, in order, to that peer.
 */
package alsavik;

public class Function2Handler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		kotlin.jvm.functions.Function2,
		kotlin.Function
{
	public static final String __md_methods;
	// Registers the managed type and its native method bindings with the Mono runtime.
	static {
		__md_methods = 
			"n_invoke:(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;:GetInvoke_Ljava_lang_Object_Ljava_lang_Object_Handler:Kotlin.Jvm.Functions.IFunction2Invoker, Xamarin.Kotlin.StdLib\n" +
			"";
		mono.android.Runtime.register ("Function2Handler, Ticketing.Android", Function2Handler.class, __md_methods);
	}


	public Function2Handler ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == Function2Handler.class) {
			mono.android.TypeManager.Activate ("Function2Handler, Ticketing.Android", "", this, new java.lang.Object[] {  });
		}
	}

	@Override
	public java.lang.Object invoke (java.lang.Object first, java.lang.Object second)
	{
		return n_invoke (first, second);
	}

	/**
	 * The JNI signature in __md_methods must match this declaration, two Objects in and one Object
	 * out, or the runtime cannot bind the native method.
	 */
	private native java.lang.Object n_invoke (java.lang.Object first, java.lang.Object second);

	/**
	 * Holds references the Mono runtime adds so those objects stay reachable from Java. The list
	 * is created only on the first add, and clearing empties it but keeps it allocated.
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
