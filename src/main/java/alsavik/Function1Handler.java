/*
 * Exposes a managed one-argument callback to Kotlin code as a Function1. The static block binds
 * n_invoke to its managed handler, the constructor creates the managed peer, and each invoke call
 * is forwarded to that peer.
 */
package alsavik;

public class Function1Handler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		kotlin.jvm.functions.Function1,
		kotlin.Function
{
	public static final String __md_methods;
	// Registers the managed type and its native method bindings with the Mono runtime.
	static {
		// Each newline-terminated entry gives, colon-separated, the native method name, its JNI
		// signature, the managed handler getter and the managed interface type that declares it.
		__md_methods = 
			"n_invoke:(Ljava/lang/Object;)Ljava/lang/Object;:GetInvoke_Ljava_lang_Object_Handler:Kotlin.Jvm.Functions.IFunction1Invoker, Xamarin.Kotlin.StdLib\n" +
			"";
		mono.android.Runtime.register ("Function1Handler, Ticketing.Android", Function1Handler.class, __md_methods);
	}


	public Function1Handler ()
	{
		super ();
		// Subclasses activate their own managed peer.
		if (getClass () == Function1Handler.class) {
			mono.android.TypeManager.Activate ("Function1Handler, Ticketing.Android", "", this, new java.lang.Object[] {  });
		}
	}

	@Override
	public java.lang.Object invoke (java.lang.Object arg)
	{
		// The result comes straight from the managed handler; nothing is converted or null-checked
		// on this side.
		return n_invoke (arg);
	}

	private native java.lang.Object n_invoke (java.lang.Object arg);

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
